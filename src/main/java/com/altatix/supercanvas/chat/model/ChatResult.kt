package com.altatix.supercanvas.chat.model

import com.altatix.supercanvas.compose.BoardDraft

/**
 * What a run produced. view tells which field holds the result: a draft for
 * "board", boardId for "scene", pageId for "page".
 */
data class ChatResult(
    val title: String,
    val view: String = BOARD,
    val question: String = "",
    val summary: String = "",
    val boardId: String? = null,
    val draft: BoardDraft? = null,
    val pageId: String? = null,
) {
    /**
     * These are the same strings as ChatRun's BOARD, SCENE and PAGE but are declared separately,
     * so each set must be changed on its own.
     */
    companion object {
        const val BOARD = "board"
        const val SCENE = "scene"
        const val PAGE = "page"
    }
}
