package com.altatix.supercanvas.chat.model

/**
 * One conversation as persisted: the ordered entries, a version counter and
 * an optional title.
 */
data class ChatSave(val version: Long, val entries: List<ChatEntry>, val title: String? = null)
