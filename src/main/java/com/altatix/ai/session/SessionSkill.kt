package com.altatix.ai.session

/**
 * A way of working that a session can take up: its [id], what it is for ([description]), the
 * [tools] it may use beyond the base ones, the [trigger] that matches what it is for, and its
 * playbook, which the model reads as [prompt].
 */
class SessionSkill(
    val id: String,
    val description: String,
    playbook: String,
    val tools: List<String>,
    val trigger: Regex,
) {
    /** The playbook, as the model reads it. */
    val prompt: String = playbook.trim()
}
