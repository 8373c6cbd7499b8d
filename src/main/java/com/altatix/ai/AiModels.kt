/*
 * Wraps one configured chat model, reached over an OpenAI-compatible service, in suspending calls.
 * One kind of call waits for the whole answer; the other passes text on as it streams. Both
 * clients are built lazily from the same settings, so a copy made by choosing builds its own
 * clients for the picked model and level. Each call first checks that the settings are available.
 * Any error other than cancellation becomes an AiFailure that carries the innermost cause's
 * message.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.chat.response.StreamingHandle
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The configured model, reached through an OpenAI-compatible chat-completions service. Every
 * call names its purpose; a call that fails becomes an [AiFailure].
 */
class AiModels(val settings: AiSettings) {
    /**
     * Built on first use, so an instance whose calls never run builds no client.
     */
    private val model: ChatModel by lazy {
        OpenAiChatModel.builder()
            .baseUrl(settings.baseUrl)
            .apiKey(settings.apiKey)
            .modelName(settings.model)
            .reasoningEffort(settings.thinking)
            .timeout(TIMEOUT)
            .build()
    }

    private val streaming: StreamingChatModel by lazy {
        OpenAiStreamingChatModel.builder()
            .baseUrl(settings.baseUrl)
            .apiKey(settings.apiKey)
            .modelName(settings.model)
            .reasoningEffort(settings.thinking)
            .timeout(TIMEOUT)
            .build()
    }

    /** Asks the model once and waits for its whole answer. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        if (!settings.available) throw AiFailure(NOT_SET)
        return try {
            // runInterruptible runs the blocking call on the IO pool and interrupts its thread if
            // the coroutine is cancelled.
            runInterruptible(Dispatchers.IO) { model.chat(request) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown as it is, so it is never reported as a model failure.
            throw e
        } catch (e: Exception) {
            throw failure(e)
        }
    }

    /** Asks the model once, handing [onText] each piece of its text as it comes; returns the whole answer. */
    suspend fun stream(purpose: String, request: ChatRequest, onText: (String) -> Unit): ChatResponse {
        if (!settings.available) throw AiFailure(NOT_SET)
        return suspendCancellableCoroutine { done ->
            var handle: StreamingHandle? = null
            // The handle is known only once the first piece has arrived; from then on, cancelling
            // the coroutine cancels the stream.
            done.invokeOnCancellation { handle?.cancel() }
            streaming.chat(request, object : StreamingChatResponseHandler {
                override fun onPartialResponse(partial: PartialResponse, context: PartialResponseContext) {
                    handle = context.streamingHandle()
                    // Here and in the callbacks below, anything that comes after cancellation or
                    // completion is ignored, so the continuation is resumed at most once.
                    if (done.isActive) onText(partial.text())
                }

                override fun onCompleteResponse(response: ChatResponse) {
                    if (done.isActive) done.resume(response)
                }

                override fun onError(error: Throwable) {
                    if (done.isActive) done.resumeWithException(failure(error))
                }
            })
        }
    }

    /** These models with the reader's pick of model and thinking level; throws when no model is set or the level is unknown. */
    fun choosing(choice: ModelChoice): AiModels {
        check(settings.available) { NOT_SET }
        // A blank or absent pick keeps the configured level; a pick such as " High " becomes
        // "high".
        val thinking = choice.thinking?.trim()?.lowercase()?.ifBlank { null } ?: settings.thinking
        // The level in use, whether picked or configured, must be null or one of THINKING.
        require(thinking == null || thinking in THINKING) {
            "Thinking is one of ${THINKING.joinToString()}, not $thinking."
        }
        return AiModels(settings.copy(model = choice.model?.trim()?.ifBlank { null } ?: settings.model, thinking = thinking))
    }

    /**
     * Walks the cause chain and keeps the last message it finds. A wrapper saying "I/O error"
     * around a cause saying "Connection refused" gives "The model did not answer: Connection
     * refused". With no message anywhere, the error's class name stands in.
     */
    private fun failure(error: Throwable): AiFailure {
        // The innermost message says most (a refused connection, the service's own words).
        val said = generateSequence(error) { it.cause }.mapNotNull { it.message }.lastOrNull()
        return AiFailure("The model did not answer: ${said ?: error::class.java.simpleName}", error)
    }

    companion object {
        private const val NOT_SET = "No model is set up."
        private val THINKING = setOf("none", "minimal", "low", "medium", "high")
        private val TIMEOUT = Duration.ofMinutes(3)
    }
}
