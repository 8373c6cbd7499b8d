/*
 * Runs a tool-using conversation with the model. A system message and a user message start the
 * history. Each reading round streams one reply and appends it along with the results of the tools
 * it asked for, and a final streamed turn without tools writes the answer. Tools are looked up by
 * name and run in parallel within a round. Every call answers the model with some text, so a bad
 * call becomes something it can read instead of an exception.
 */
package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tools.jackson.core.JacksonException

/**
 * Lets the model read with the offered tools for some rounds and then write its answer. Every
 * turn is streamed, so the text reaches the caller as it comes.
 */
class ReadingAuthor(private val models: AiModels, private val wording: LoopWording) {

    /**
     * The model's answer to [request]. Each round the model may call tools (they run side by
     * side, and whatever they give or throw is handed back for it to read); a round without
     * calls is its answer. When the reading rounds run out, it is asked once more to write,
     * with no tools. A failed model call throws [com.altatix.ai.AiFailure].
     */
    suspend fun draft(request: AuthorRequest, onText: (String) -> Unit): String {
        // When two tools share a name, the later one replaces the earlier one in this lookup.
        val tools = request.tools.associateBy { it.name }
        val specifications = request.tools.map {
            ToolSpecification.builder().name(it.name).description(it.description).parameters(it.parameters).build()
        }
        val messages = mutableListOf<ChatMessage>(
            SystemMessage.from(
                request.system + "\n\n" + wording.system(request.toolRounds, tools.keys.toList(), request.playbook),
            ),
            UserMessage.from(request.prompt),
        )
        // With no tools offered, the loop and its hint are skipped, and the first turn is the
        // writing turn.
        if (specifications.isNotEmpty()) {
            // The last round is kept for writing.
            repeat(request.toolRounds - 1) {
                // With toolRounds 3 the model gets up to two reading rounds and then the writing
                // turn; a value of 1 or less gives no reading round.
                val asked = ChatRequest.builder().messages(messages).toolSpecifications(specifications).build()
                val reply = models.stream(wording.assistant, asked, onText).aiMessage()
                if (!reply.hasToolExecutionRequests()) return reply.text().orEmpty()
                // The reply that carries the requests goes into the history before their results,
                // which answer it.
                messages += reply
                messages += coroutineScope {
                    // awaitAll keeps the order of the requests, so the results follow the reply in
                    // the order they were asked for.
                    reply.toolExecutionRequests().map { async { answer(it, tools) } }.awaitAll()
                }
            }
            messages += UserMessage.from(wording.lastRoundHint)
        }
        val written = models.stream(wording.finalRequest, ChatRequest.builder().messages(messages).build(), onText)
        return written.aiMessage().text().orEmpty()
    }

    /** Runs one call and words its result for the model; only cancellation escapes. */
    private suspend fun answer(asked: ToolExecutionRequest, tools: Map<String, AgentTool>): ToolExecutionResultMessage {
        val result = run(asked, tools)
        val text = when (result.status) {
            ToolStatus.OK -> result.text
            ToolStatus.REFUSED -> "Refused: ${result.text}"
            ToolStatus.FAILED -> "Failed: ${result.text}"
        }
        return ToolExecutionResultMessage.from(asked, text)
    }

    private suspend fun run(asked: ToolExecutionRequest, tools: Map<String, AgentTool>): ToolResult {
        val tool = tools[asked.name()] ?: return ToolResult(
            ToolStatus.REFUSED,
            "There is no tool named ${asked.name()}. Use one of: ${tools.keys.joinToString()}.",
            "Unknown tool",
        )
        val arguments = try {
            // Absent or blank arguments are read as an empty object.
            Json.mapper.readTree(asked.arguments()?.ifBlank { null } ?: "{}")
        } catch (e: JacksonException) {
            return ToolResult(ToolStatus.REFUSED, "The arguments were not JSON: ${e.originalMessage}", "Bad arguments")
        }
        return try {
            // A request with no id takes the tool's name as its id.
            tool.call(ToolCall(asked.id() ?: tool.name, tool.name, arguments))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a FAILED result, so one broken tool does not end the
            // round.
            ToolResult(ToolStatus.FAILED, "${tool.name} failed: ${e.message ?: e::class.java.simpleName}", "Failed")
        }
    }
}
