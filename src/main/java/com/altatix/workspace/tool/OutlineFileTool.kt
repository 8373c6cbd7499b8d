/*
 * Prints one file's declarations from the workspace outline, each with its lines, kind, owned
 * name, header and symbol_id. When a role is known, the file's role from the project map goes
 * above them. A file with no declarations still gets an answer, which points to read_code.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Lists a file's declarations with their lines and symbol ids, and the file's role in the project. */
class OutlineFileTool(
    private val workspace: WorkspaceManager,
    private val map: () -> ProjectMapFacts?,
) : AiTool {
    override val name = "outline_file"
    override val title = "Outlining a file"
    override val description =
        "A file's declarations (classes, functions, properties) with their lines, headers and symbol_ids, " +
            "and the file's role in the project."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the project root, as list_files gives it.")
        .required("path")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val path = args.text("path")
        if (path.isEmpty()) throw ToolFailure("No path was given.", "name a file as list_files gives it.")
        // reading turns a WorkspaceException into a ToolFailure: status 409 asks for a folder to
        // be opened, and any other status uses this remedy.
        val symbols = reading("name a file as list_files gives it.") { workspace.outline(path) }
        val text = buildString {
            // No role line appears when there is no map or when the path has no role; the path
            // must equal the map's key exactly.
            map()?.roles?.get(path)?.let { appendLine("Role: $it") }
            if (symbols.isEmpty()) {
                appendLine("No declarations are read from $path; read it with read_code.")
            } else {
                appendLine("Declarations of $path (lines · kind · name · header · symbol_id):")
                symbols.forEach {
                    // A member of Cart named total shows as Cart.total, and a top-level one as its
                    // bare name.
                    val owned = if (it.owner.isEmpty()) it.name else "${it.owner}.${it.name}"
                    appendLine("${it.startLine}-${it.endLine} · ${it.kind} · $owned · ${it.signature} · ${it.id}")
                }
            }
        }
        return ToolResult(text, "$path · ${symbols.size} declarations")
    }
}
