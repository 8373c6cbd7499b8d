package com.altatix.supercanvas.compose.skill

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.session.SessionSkill
import com.altatix.client.response.ActivityDiagram
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.diagram.schema.ReadSchemaTool
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.DescribeArchitectureTool
import com.altatix.workspace.tool.DescribeClassTool
import com.altatix.workspace.tool.FindByRoleTool
import com.altatix.workspace.tool.FindReferencesTool
import com.altatix.workspace.tool.FindSymbolTool
import com.altatix.workspace.tool.GitHistoryTool
import com.altatix.workspace.tool.GitLogTool
import com.altatix.workspace.tool.ListFilesTool
import com.altatix.workspace.tool.OutlineFileTool
import com.altatix.workspace.tool.ReadCodeTool
import com.altatix.workspace.tool.SearchCodeTool

/**
 * Builds the tools a DRAWING session uses, composed from the existing workspace and schema
 * tools rather than built anew here.
 */
class DrawingTools(
    private val workspace: WorkspaceManager,
    private val databases: DatabaseManager,
    private val map: () -> ProjectMapFacts?,
    private val activity: suspend (String) -> ActivityDiagram,
) {
    /**
     * What every drawing needs: tools that look at the sources.
     */
    fun base(): List<AgentTool> =
        listOf(
            SearchCodeTool(workspace),
            ListFilesTool(workspace),
            OutlineFileTool(workspace, map),
            ReadCodeTool(workspace),
            FindSymbolTool(workspace),
            DescribeClassTool(workspace),
        )

    /**
     * Extra tools for the harder parts of a drawing: references, schema, project roles and
     * architecture, activity diagrams, and git log/history — used only where a skill claims them.
     */
    fun extra(): List<AgentTool> =
        listOf(
            FindReferencesTool(workspace),
            ReadSchemaTool(databases),
            DescribeArchitectureTool(map),
            FindByRoleTool(map),
            ReadActivityTool(activity),
            GitLogTool { workspace.root },
            GitHistoryTool { workspace.root },
        )

    /**
     * The kit for a KNOWN layout: base, plus the extras named in the skill's tools.
     */
    fun forSkill(skill: SessionSkill): List<AgentTool> = base() + extra().filter { it.name in skill.tools }

    /**
     * The kit when the layout was NOT pinned: everything, plus the tool for picking a skill.
     */
    fun choosing(): List<AgentTool> = base() + extra() + UseSkillTool()

    /** The tool names a kit offers — the set a skill may claim from. */
    val names: Set<String> get() = (base() + extra()).map(AgentTool::name).toSet()
}
