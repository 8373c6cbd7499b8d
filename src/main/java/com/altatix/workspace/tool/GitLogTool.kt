/*
 * Runs one git log over the whole project or over one path, and returns it cut to 12,000
 * characters. Each commit shows as a one-line header followed by its --stat file list. The commit
 * count in the summary comes from the lines that match COMMIT.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The latest commits of the opened folder, or of one file or folder in it. */
class GitLogTool(private val root: () -> String) : AiTool {
    override val name = "git_log"
    override val title = "Reading the commit log"
    override val description =
        "The latest commits (hash, date, author, subject and the files each changed), of the whole project " +
            "or of one file or folder."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "A file or folder relative to the project root; empty for the whole project.")
        .addIntegerProperty("limit", "How many commits at most: 20 unless given, up to 100.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val folder = root()
        val path = args.text("path")
        val limit = args.number("limit", 20).coerceIn(1, 100)
        // An empty path leaves nothing after "--", so git logs the whole project.
        val paths = if (path.isEmpty()) emptyList() else listOf(Git.inside(folder, path))
        val out = Git.run(
            folder,
            listOf("log", "--max-count=$limit", "--date=short", "--stat=100", "--format=%h %ad %an: %s") +
                listOf("--") + paths,
        ).trim()
        // Stat lines begin with a space, so only the header lines written by the format are
        // counted.
        val commits = out.lines().count { COMMIT.matches(it) }
        if (out.isEmpty()) return ToolResult("No commits touch ${path.ifEmpty { "the project" }}.", "No commits")
        return ToolResult(Git.cut(out, 12_000), "$commits commits${if (path.isEmpty()) "" else " of $path"}")
    }

    private companion object {
        /**
         * Seven or more lowercase hex digits, a space, then a four-two-two digit date: the shape
         * that --format takes with --date=short.
         */
        val COMMIT = Regex("^[0-9a-f]{7,} \\d{4}-\\d{2}-\\d{2} .*")
    }
}
