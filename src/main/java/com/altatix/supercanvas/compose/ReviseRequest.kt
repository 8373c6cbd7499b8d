package com.altatix.supercanvas.compose

/**
 * One message in a revise flow: the user's [instruction] plus what the Compose agent works from:
 * the current diagram, any project [refs] the user pasted, the chosen model and thinking level,
 * and the conversation so far.
 */
data class ReviseRequest(
    val instruction: String,
    val board: BoardSnapshot = BoardSnapshot(),
    val refs: List<ComposeRef> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList(),
)
