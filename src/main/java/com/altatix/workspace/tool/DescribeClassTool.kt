/*
 * Answers a chat-agent request about one type: it resolves a symbol_id, or else a name, through
 * the WorkspaceManager and writes the type's header and members as text. A name takes the first
 * type symbol the index gives for it, so among types sharing a name the index's order decides.
 * Each failure carries a hint pointing to find_symbol, and the result points at the type's whole
 * line span.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.Declaration
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Describes a type: its header (what it extends and implements) and its members. */
class DescribeClassTool(private val workspace: WorkspaceManager) : AiTool {
    override val name = "describe_class"
    override val title = "Describing a class"
    override val description =
        "A class, interface, object, enum or record: its header (what it extends and implements), where it is, " +
            "and its members with their kinds, lines, headers and symbol_ids. Takes a symbol_id or a name."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol_id", "The type's symbol_id, from find_symbol, outline_file or search_code.")
        .addStringProperty("name", "The type's name, when there is no symbol_id.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // symbol_id wins when both are given; only an empty symbol_id falls back to name.
        val id = args.text("symbol_id").ifEmpty {
            val name = args.text("name")
            if (name.isEmpty()) throw ToolFailure("Neither a symbol_id nor a name was given.", "give the type's symbol_id or name.")
            // Only type kinds count, so a function with the same name is passed over.
            workspace.index.named(name).firstOrNull { it.kind in Declaration.TYPES }?.id
                ?: throw ToolFailure("No class is named $name.", "find it with find_symbol.")
        }
        // A symbol_id naming a member rather than a type ends here, since classInfo gives null for
        // non-types.
        val info = workspace.classInfo(id)
            ?: throw ToolFailure("No class has the symbol_id $id.", "find it with find_symbol, and give a class's symbol_id.")
        val type = info.symbol
        val text = buildString {
            appendLine(type.signature)
            appendLine(described(type))
            // An empty member list prints a note in place of the column legend.
            if (info.members.isEmpty()) appendLine("No members are read from it.")
            else appendLine("Members (lines · kind · name · header · symbol_id):")
            info.members.forEach { appendLine("${it.startLine}-${it.endLine} · ${it.kind} · ${it.name} · ${it.signature} · ${it.id}") }
        }
        return ToolResult(
            text,
            "${type.name} · ${info.members.size} members",
            listOf(CodeLocation(type.file, type.startLine, type.endLine, type.name)),
        )
    }
}
