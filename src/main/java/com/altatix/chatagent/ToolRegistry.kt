package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool

/** The tools offered to one model run. */
class ToolRegistry(tools: List<AgentTool>) {
    /** The tools, in the order given. */
    val tools: List<AgentTool> = tools.toList()
}
