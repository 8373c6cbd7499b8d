package com.altatix.supercanvas.chat.model

import com.altatix.supercanvas.canvas.model.CanvasDocument

/**
 * A titled canvas document shown in the chat. [entry] optionally ties the board
 * to a chat entry; [view] defaults to "board".
 */
data class ChatBoard(
    val entry: Long? = null,
    val title: String,
    val document: CanvasDocument,
    val view: String = "board",
)
