/*
 * Looks up declarations through named with loose matching, optionally keeps only one kind, and
 * prints up to MOST of them. Each is printed as a described line followed by its indented header,
 * and the code locations cover the declarations shown from their start line to their end line.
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

/** Finds declarations by name, with where they are and their symbol ids. */
class FindSymbolTool(private val workspace: WorkspaceManager) : AiTool {
    override val name = "find_symbol"
    override val title = "Finding a declaration"
    override val description =
        "Finds the classes, functions and properties with a name (or Owner.name; names containing it when " +
            "none matches exactly): their kind, file, lines, header and symbol_id."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("name", "The name, such as computeTotal or Cart.computeTotal.")
        .addStringProperty("kind", "Only this kind: class, interface, object, enum, record, function, method, constructor, property or field.")
        .required("name")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val query = args.text("name")
        if (query.isEmpty()) throw ToolFailure("No name was given.", "name the declaration to find.")
        val kind = args.text("kind")
        // The kind filter runs after named has chosen between exact and contained names. So when
        // exact matches exist but none is of that kind, the result is empty rather than falling
        // back to looser names; kind is compared in any case.
        val found = workspace.index.named(query, loose = true).filter { kind.isEmpty() || it.kind.equals(kind, true) }
        if (found.isEmpty()) throw ToolFailure("No declaration is named $query.", "search_code finds it by other words.")
        val shown = found.take(MOST)
        val text = buildString {
            shown.forEach { appendLine(described(it)); appendLine("    ${it.signature}") }
            // With 45 matches, 30 are printed and the note reports 15 more.
            if (found.size > MOST) appendLine("... and ${found.size - MOST} more; give Owner.name or a kind to narrow it.")
        }
        return ToolResult(
            text,
            "${found.size} declarations named $query",
            shown.map { CodeLocation(it.file, it.startLine, it.endLine, it.name) },
        )
    }

    private companion object {
        const val MOST = 30
    }
}
