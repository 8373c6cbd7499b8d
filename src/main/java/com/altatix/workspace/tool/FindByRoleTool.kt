/*
 * Answers a role query from the project map's file-to-role table. It keeps the files whose role
 * equals the asked one in any case, sorts them by path and lists at most MOST of them. When no
 * project map exists, or no file has the role, it throws a ToolFailure; in the second case the
 * failure names every role present with its file count, most common first.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Lists the files that take a role in the project, such as its api or its data access. */
class FindByRoleTool(private val map: () -> ProjectMapFacts?) : AiTool {
    override val name = "find_by_role"
    override val title = "Finding files by role"
    override val description =
        "Lists the files that take a role in the project: entry point, api, service, data access, model, " +
            "interface, utility, config, schema, infrastructure, ui, test, build, docs, source or other."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("role", "The role, such as api or data access.")
        .required("role")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val facts = map()
            ?: throw ToolFailure("No project map is available.", "look around with list_files and search_code.")
        val role = args.text("role")
        // Matching ignores case, so "API" finds files stored as "api", while the reply below
        // echoes the role as it was asked.
        val files = facts.roles.filterValues { it.equals(role, true) }.keys.sorted()
        if (files.isEmpty()) {
            val roles = facts.roles.values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            throw ToolFailure(
                "No file has the role \"$role\".",
                "ask for one of the roles this project has: ${roles.joinToString { "${it.key} (${it.value})" }}.",
            )
        }
        val shown = files.take(MOST)
        // With 130 matches, 100 paths are shown, followed by "... and 30 more".
        val more = if (files.size > MOST) "\n... and ${files.size - MOST} more" else ""
        return ToolResult("${files.size} files are $role:\n${shown.joinToString("\n")}$more", "${files.size} $role files")
    }

    private companion object {
        const val MOST = 100
    }
}
