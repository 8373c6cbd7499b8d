package com.altatix.ai.agent

/**
 * One piece of writing for a [ReadingAuthor]: the [system] prompt, the [prompt] to answer, the
 * rounds it may spend (the last one is for writing), the [tools] it may read with and the skill's
 * [playbook].
 */
data class AuthorRequest(
    val system: String,
    val prompt: String,
    val toolRounds: Int,
    val tools: List<AgentTool>,
    val playbook: String = "",
)
