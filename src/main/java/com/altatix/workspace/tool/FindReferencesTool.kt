/*
 * Resolves the target declarations from a symbol_id or a name, then reports two kinds of use. The
 * first is callers, found as call-graph edges that end at a target. The second is every other
 * indexed line where the target's name appears as a whole word. Lines already reported as call
 * sites, or as a target's own declaration line, are kept out of the second list, and the reply's
 * code locations hold only the call sites.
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

/** Who uses a declaration: the functions that call it, then the other lines that name it. */
class FindReferencesTool(private val workspace: WorkspaceManager) : AiTool {
    override val name = "find_references"
    override val title = "Finding references"
    override val description =
        "Who uses a declaration: the functions whose bodies call it (with the line of each call) and the " +
            "other lines that name it. Takes a symbol_id or a name."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol_id", "The declaration's symbol_id, from find_symbol, outline_file or search_code.")
        .addStringProperty("name", "The declaration's name (or Owner.name), when there is no symbol_id.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val index = workspace.index
        val id = args.text("symbol_id")
        val name = args.text("name")
        val targets = when {
            // A symbol_id gives at most one target; a name uses exact matching only, so it may
            // give several same-named declarations, and all of them are followed.
            id.isNotEmpty() -> listOfNotNull(index.symbol(id))
                .ifEmpty { throw ToolFailure("No declaration has the symbol_id $id.", "find it with find_symbol.") }
            name.isNotEmpty() -> index.named(name)
                .ifEmpty { throw ToolFailure("No declaration is named $name.", "find it with find_symbol.") }
            else -> throw ToolFailure("Neither a symbol_id nor a name was given.", "give the declaration's symbol_id or name.")
        }
        val graph = index.graph()
        val ids = targets.map { it.id }.toSet()
        val nodes = graph.nodes.associateBy { it.id }
        // Each edge into a target becomes its caller node and the line of the call; an edge whose
        // caller is not among the graph's nodes is dropped.
        val callers = graph.edges.filter { it.to in ids }.mapNotNull { e -> nodes[e.from]?.let { it to e.line } }
        // The word scan below skips these file and line pairs, so no call or declaration is shown
        // twice.
        val known = (callers.map { (n, line) -> n.file to line } + targets.map { it.file to it.startLine }).toSet()
        // The lookarounds require that no letter, digit, underscore or $ touch the name, so total
        // does not match inside subtotal; the name is escaped, and the first target's name stands
        // for all targets.
        val word = Regex("(?<![\\w$])${Regex.escape(targets.first().name)}(?![\\w$])")
        val mentions = index.tree().files.asSequence().flatMap { path ->
            index.file(path)!!.lines.asSequence().mapIndexedNotNull { i, line ->
                Triple(path, i + 1, line.trim()).takeIf { (path to i + 1) !in known && word.containsMatchIn(line) }
            }
        }.take(MOST + 1).toList()
        val text = buildString {
            appendLine("References to ${targets.joinToString { it.id }}")
            if (callers.isEmpty()) appendLine("No function calls it.")
            else appendLine("Called by (caller · symbol_id · file:line of the call):")
            // The label is cut at its first parenthesis, so a label such as "total(limit: Int)"
            // shows as "total".
            callers.forEach { (n, line) -> appendLine("${n.label.substringBefore('(')} · ${n.id} · ${n.file}:$line") }
            if (mentions.isNotEmpty()) appendLine("Other lines naming ${targets.first().name}:")
            mentions.take(MOST).forEach { (path, line, t) -> appendLine("$path:$line · $t") }
            if (mentions.size > MOST) appendLine("... and more; search_code narrows them.")
        }
        return ToolResult(
            text,
            "${callers.size} callers, ${mentions.size} other lines",
            callers.map { (n, line) -> CodeLocation(n.file, line, line, n.label.substringBefore('(')) },
        )
    }

    private companion object {
        const val MOST = 40
    }
}
