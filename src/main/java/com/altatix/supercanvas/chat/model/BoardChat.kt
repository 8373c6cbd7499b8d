package com.altatix.supercanvas.chat.model

/**
 * One board's conversation thread: its [entries], the [state], the [live] turn
 * (nullable), and a [version] counter.
 */
data class BoardChat(
    val id: String,
    val workspace: String,
    val title: String,
    val entries: List<ChatEntry>,
    val state: ChatState,
    val live: ChatLive?,
    val version: Long,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /** Next entry id to assign: one past the highest entry id, or 1 when there are none. */
    val nextEntry: Long get() = (entries.maxOfOrNull { it.id } ?: 0L) + 1L
}
