package com.altatix.supercanvas.chat.model

/**
 * One conversation's overview. `state` is its lifecycle state; `made` is the
 * latest result, if any.
 */
data class ChatSummary(
    val id: String,
    val title: String,
    val state: ChatState,
    val made: ChatResult?,
    val createdAt: Long,
    val updatedAt: Long,
)
