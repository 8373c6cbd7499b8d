package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool

/** The tools offered to one model run, each under its own name. */
class ToolRegistry(tools: List<AgentTool>) {
    init {
        val twice = tools.groupBy { it.name }.filterValues { it.size > 1 }.keys
        require(twice.isEmpty()) { "Two tools are named ${twice.joinToString()}." }
    }

    /** The tools, in the order given. */
    val tools: List<AgentTool> = tools.toList()
}
