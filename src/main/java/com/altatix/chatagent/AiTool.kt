/*
 * Adapts a tool that takes only its JSON arguments to the AgentTool contract. Its result is
 * wrapped as OK, with one summary output followed by a citation output for each cited location.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolStatus
import tools.jackson.databind.JsonNode
import com.altatix.ai.agent.ToolResult as AgentResult

/**
 * A tool written against its arguments alone. A [ToolFailure] it throws becomes a refused result
 * that the model reads, with the remedy it names.
 */
interface AiTool : AgentTool {
    suspend fun call(args: JsonNode, context: ToolContext): ToolResult

    override suspend fun call(call: ToolCall): AgentResult = try {
        // Each call gets a fresh ToolContext.
        val result = call(call.arguments, ToolContext())
        AgentResult(
            ToolStatus.OK,
            result.text,
            result.summary,
            listOf(ToolOutput("summary", result.summary)) + result.citations.map { ToolOutput("citation", it) },
        )
    } catch (failure: ToolFailure) {
        // The model reads the message, which carries the remedy after "Instead,", while the
        // summary is the bare problem; other exceptions pass out of this method.
        AgentResult(ToolStatus.REFUSED, failure.message.orEmpty(), failure.problem)
    }
}
