/*
 * Turns a path and an optional line span into one git log call and returns its text cut to 12,000
 * characters. A positive start_line follows that span with git's -L range mode. Otherwise the
 * whole file's patches are logged, following renames. Every commit header begins with "commit ",
 * which is how the summary counts them.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** How a file, or some lines of it, changed: the commits with their changes. */
class GitHistoryTool(private val root: () -> String) : AiTool {
    override val name = "git_history"
    override val title = "Reading a file's history"
    override val description =
        "How a file, or a span of its lines, came to be: the commits that changed it, newest first, each " +
            "with its hash, date, author, subject and the change itself."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the project root.")
        .addIntegerProperty("start_line", "The first line of the span to follow; the whole file unless given.")
        .addIntegerProperty("end_line", "The last line of the span; start_line unless given.")
        .addIntegerProperty("limit", "How many commits at most: 5 unless given, up to 20.")
        .required("path")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val folder = root()
        val given = args.text("path")
        if (given.isEmpty()) throw ToolFailure("No path was given.", "name a file as list_files gives it.")
        // Git.inside refuses paths that leave the folder and gives the relative form that git
        // receives.
        val path = Git.inside(folder, given)
        // A limit of 50 becomes 20, and 0 becomes 1.
        val limit = args.number("limit", 5).coerceIn(1, 20)
        val start = args.number("start_line", 0)
        val format = listOf("--max-count=$limit", "--date=short", "--format=commit %h %ad %an: %s")
        val out = if (start > 0) {
            val end = args.number("end_line", start).coerceAtLeast(start)
            Git.run(folder, listOf("log") + format + "-L$start,$end:$path")
        } else {
            // The "--" marks path as a path and not a revision.
            Git.run(folder, listOf("log", "--follow", "-p") + format + listOf("--", path))
        }.trim()
        if (out.isEmpty()) return ToolResult("No commits changed $path.", "No history of $path")
        val commits = out.lines().count { it.startsWith("commit ") }
        // The end is worked out again, the same way as above, for the summary.
        val span = if (start > 0) " lines $start-${args.number("end_line", start).coerceAtLeast(start)}" else ""
        return ToolResult(Git.cut(out, 12_000), "$commits commits of $path$span")
    }
}
