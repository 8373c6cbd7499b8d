/*
 * Wraps agent tools so that each call reports a RUNNING board step, then a DONE or FAILED step
 * under the same id. Every other member is delegated, and only call is intercepted. Tools wrapped
 * by one call to all share a counter, so their ids run read-1, read-2 and so on across all of
 * them.
 */
package com.altatix.supercanvas.agent.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.StepState

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/** Reports each call of the wrapped tool as an observable board step. */
class ObservedTool(
    private val tool: AgentTool,
    private val count: AtomicInteger,
    private val onStep: (BoardStep) -> Unit,
) : AgentTool by tool {
    override suspend fun call(call: ToolCall): ToolResult {
        val id = "read-${count.incrementAndGet()}"
        // Only string and number arguments are shown. For example, {frame:"x", item:"y", depth:2,
        // deep:true} gives "x · y · 2".
        val asked = call.arguments.properties()
            .filter { it.value.isString || it.value.isNumber }
            .joinToString(" · ") { (_, value) -> if (value.isString) value.asString() else value.toString() }
        onStep(BoardStep(id, tool.title, asked, StepState.RUNNING))
        return try {
            val result = tool.call(call)
            // A string "summary" output wins over the result's summary. Blank text later falls
            // back to "Failed" or to the asked arguments.
            val said = result.outputs.firstOrNull { it.kind == "summary" }?.value as? String ?: result.summary
            val failed = result.status == ToolStatus.REFUSED || result.status == ToolStatus.FAILED
            onStep(
                BoardStep(
                    id,
                    tool.title,
                    said.ifBlank { if (failed) "Failed" else asked },
                    if (failed) StepState.FAILED else StepState.DONE,
                ),
            )
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onStep(BoardStep(id, tool.title, e.message ?: "Failed", StepState.FAILED))
            throw e
        }
    }

    companion object {
        fun all(tools: List<AgentTool>, onStep: (BoardStep) -> Unit): List<AgentTool> {
            // A fresh counter per call means separately wrapped tool lists can repeat step ids.
            val count = AtomicInteger()
            return tools.map { ObservedTool(it, count, onStep) }
        }
    }
}
