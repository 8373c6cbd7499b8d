package com.altatix.chatagent

/** The call that a tool runs for. */
data class ToolContext(val callId: String, val tool: String)
