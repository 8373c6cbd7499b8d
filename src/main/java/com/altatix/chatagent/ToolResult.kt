package com.altatix.chatagent

import com.altatix.client.response.CodeLocation

/** What an [AiTool] answers: the [text] the model reads, a short [summary] and the code it cites. */
data class ToolResult(val text: String, val summary: String, val citations: List<CodeLocation> = emptyList())
