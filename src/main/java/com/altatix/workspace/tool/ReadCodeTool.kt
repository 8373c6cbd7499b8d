/*
 * Reads a window of a file's lines from the workspace and numbers them from 1 so they can be
 * cited. The window starts at start_line and ends at end_line, or MOST / 2 lines on when end_line
 * is missing. It is clamped to the file's end and never exceeds MOST lines, and the reply's single
 * code location spans it.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Reads numbered lines of a file, at most [MOST] at a time. */
class ReadCodeTool(private val workspace: WorkspaceManager) : AiTool {
    override val name = "read_code"
    override val title = "Reading code"
    override val description =
        "Reads lines of a file, numbered, so they can be cited. Give start_line and end_line to read a " +
            "declaration whole (outline_file and find_symbol give its lines); at most $MOST lines a call."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the project root.")
        .addIntegerProperty("start_line", "The first line to read, from 1; 1 unless given.")
        .addIntegerProperty("end_line", "The last line to read; ${MOST / 2} lines on unless given.")
        .required("path")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val path = args.text("path")
        if (path.isEmpty()) throw ToolFailure("No path was given.", "name a file as list_files gives it.")
        val lines = reading("name a file as list_files or search_code gives it.") { workspace.lines(path) }
        val start = args.number("start_line", 1).coerceAtLeast(1)
        // This check also keeps the coerceIn below valid, since its range needs start to be no
        // larger than lines.size; an empty file fails here for any start.
        if (start > lines.size) {
            throw ToolFailure("$path has ${lines.size} lines; line $start is past its end.", "read from a line up to ${lines.size}.")
        }
        val asked = args.number("end_line", start + MOST / 2 - 1).coerceIn(start, lines.size)
        val end = minOf(asked, start + MOST - 1)
        val text = buildString {
            appendLine("$path, lines $start-$end of ${lines.size}:")
            for (n in start..end) appendLine("$n: ${lines[n - 1]}")
            if (end < asked) appendLine("(stopped after $MOST lines; read from ${end + 1} for more)")
        }
        return ToolResult(text, "$path:$start-$end", listOf(CodeLocation(path, start, end, path)))
    }

    private companion object {
        const val MOST = 300
    }
}
