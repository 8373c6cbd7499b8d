package com.altatix.supercanvas.board

/**
 * A request for a board; by default it covers every FrameKind entry and enables the AI pass.
 */
data class BoardRequest(
    val question: String,
    val scope: String = "",
    val kinds: List<FrameKind> = FrameKind.entries,
    val useAi: Boolean = true,
    /** Optional focus mode for the board; null means no focus. */
    val focus: BoardFocus? = null,
    /** The center symbol's simple name for the focus modes. */
    val symbol: String? = null,
    /** Optional model override for the AI pass. */
    val model: String? = null,
    /** Optional thinking setting for the AI pass. */
    val thinking: String? = null,
)
