package com.altatix.ai.agent

/**
 * What a [ReadingAuthor] says around its loop: the purpose of the reading turns ([assistant]) and
 * of the writing turn ([finalRequest]), the [lastRoundHint] that asks for the answer when the
 * rounds run out, and the [system] lines made from the rounds, the tool names and the playbook.
 */
data class LoopWording(
    val assistant: String,
    val finalRequest: String,
    val lastRoundHint: String,
    val system: (Int, List<String>, String) -> String,
)
