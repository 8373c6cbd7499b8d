package com.altatix.supercanvas.chat

import com.altatix.supercanvas.canvas.model.BoardStory

/**
 * The result of a scene request: the [story], if any, with a short [title] and [summary], any [problems] found, and an
 * [answer] text.
 */
internal data class SceneTold(
    val story: BoardStory?,
    val title: String = "",
    val summary: String = "",
    val problems: List<String> = emptyList(),
    val answer: String = "",
)
