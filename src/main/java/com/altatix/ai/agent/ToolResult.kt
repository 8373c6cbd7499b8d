package com.altatix.ai.agent

/** What a tool call gave: its [status], the [text] the model reads, a short [summary] and typed [outputs]. */
data class ToolResult(
    val status: ToolStatus,
    val text: String,
    val summary: String,
    val outputs: List<ToolOutput> = emptyList(),
)

/** One typed output of a tool call, such as a "summary" or a "citation". */
data class ToolOutput(val kind: String, val value: Any?)

/** How a tool call ended. */
enum class ToolStatus { OK, REFUSED, FAILED }
