package com.altatix.supercanvas.chat.model

/**
 * One generation request. [agent] picks the flow and is one of [AGENTS]:
 * "board", "scene" or "page". [refs] are attached references.
 */
data class ChatRun(
    val agent: String,
    val question: String,
    val layout: String? = null,
    val refs: List<ChatRef> = emptyList(),
    // Optional per-run overrides; null when not set.
    val model: String? = null,
    val thinking: String? = null,
) {
    companion object {
        const val BOARD = "board"
        const val SCENE = "scene"
        const val PAGE = "page"
        /**
         * A new flow needs both its own constant and an entry here, since AGENTS holds only these
         * three.
         */
        val AGENTS = setOf(BOARD, SCENE, PAGE)
    }
}
