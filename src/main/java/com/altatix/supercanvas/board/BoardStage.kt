package com.altatix.supercanvas.board

/** One titled stage of a narrative frame and its items. */
data class BoardStage(
    val title: String,
    val items: List<String>,
)
