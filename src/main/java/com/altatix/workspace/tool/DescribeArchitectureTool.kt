/*
 * Offers the project map to the chat agent as a tool with no parameters, writing one text line per
 * module. When no map exists, it fails with a hint pointing to list_files and search_code.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The project's modules: their files, languages, file roles and which modules they call. */
class DescribeArchitectureTool(private val map: () -> ProjectMapFacts?) : AiTool {
    override val name = "describe_architecture"
    override val title = "Mapping the project"
    override val description =
        "The project's modules: each one's folder, file count, languages, how many files take each role " +
            "(api, service, data access, model, test, ...) and the modules its code calls into."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // map() gives null when no folder is open.
        val facts = map()
            ?: throw ToolFailure("No project map is available.", "look around with list_files and search_code.")
        val text = buildString {
            appendLine("Modules (folder · files · languages · roles · calls into):")
            facts.modules.forEach { m ->
                val roles = m.roles.entries.sortedByDescending { it.value }.joinToString { "${it.key} ${it.value}" }
                // The root shows as "(root)" in both the path and the calls column, and empty
                // languages or calls show as "-".
                appendLine(
                    "${m.path.ifEmpty { "(root)" }} · ${m.files} files · ${m.languages.joinToString().ifEmpty { "-" }} · " +
                        "$roles · ${m.calls.joinToString { it.ifEmpty { "(root)" } }.ifEmpty { "-" }}",
                )
            }
        }
        // The short summary is just the module count, such as "4 modules".
        return ToolResult(text, "${facts.modules.size} modules")
    }
}
