package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** One call the model made: its id, the tool's name and the arguments as JSON. */
data class ToolCall(val id: String, val name: String, val arguments: JsonNode)
