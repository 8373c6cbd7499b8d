package com.altatix.ai.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** A tool that the model may call in a [ReadingAuthor] loop. */
interface AgentTool {
    /** The name the model calls it by. */
    val name: String

    /** A short title shown to the reader while it runs. */
    val title: String

    /** What it does, for the model. */
    val description: String

    /** Its arguments, for the model. */
    val parameters: JsonObjectSchema

    /** Runs one call; a refusal comes back as a [ToolResult] with [ToolStatus.REFUSED]. */
    suspend fun call(call: ToolCall): ToolResult
}
