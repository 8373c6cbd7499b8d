/*
 * Passes the query and a limit to the workspace index's search and prints its hits in the order
 * returned. Each hit gets one line with its file, line, enclosing symbol_id and text. No hits is
 * an ordinary reply, not a ToolFailure, and each hit also becomes a one-line code location.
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

/** Finds the lines of the opened folder that best match some words, best first. */
class SearchCodeTool(private val workspace: WorkspaceManager) : AiTool {
    override val name = "search_code"
    override val title = "Searching the code"
    override val description =
        "Finds the lines that best match some words (a name such as computeTotal, or what the code does), " +
            "best first, each with its file, line and the symbol_id of the declaration it falls in."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("query", "The words to look for.")
        .addIntegerProperty("limit", "How many hits at most: 20 unless given, up to 50.")
        .required("query")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val query = args.text("query")
        if (query.isEmpty()) throw ToolFailure("The query is empty.", "say which words to look for.")
        // The limit defaults to 20 and is held between 1 and 50.
        val hits = workspace.index.search(query, args.number("limit", 20).coerceIn(1, 50)).hits
        if (hits.isEmpty()) return ToolResult("No line matches \"$query\".", "No hits for $query")
        // A hit outside any declaration has no symbolId and shows "-".
        val text = hits.joinToString("\n") { "${it.file}:${it.line} · ${it.symbolId ?: "-"} · ${it.text}" }
        // Each location is labelled with at most the first 80 characters of its line.
        return ToolResult(
            "Hits (file:line · symbol_id · line):\n$text",
            "${hits.size} hits for $query",
            hits.map { CodeLocation(it.file, it.line, it.line, it.text.take(80)) },
        )
    }
}
