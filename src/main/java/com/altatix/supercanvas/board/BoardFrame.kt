package com.altatix.supercanvas.board

/** One diagram the board renders. */
data class BoardFrame(
    val kind: FrameKind,
    val subject: String,
    val title: String,
    val items: List<BoardItem>,
    val links: List<BoardLink>,
    val caption: String = "",
    val notes: List<String> = emptyList(),
    /** Narrative stages of the frame, each with a title and its items. */
    val stages: List<BoardStage> = emptyList(),
)
