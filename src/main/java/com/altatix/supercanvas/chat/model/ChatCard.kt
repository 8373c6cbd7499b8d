package com.altatix.supercanvas.chat.model

/**
 * A structured card: a question with optional [options], the keys already
 * [ticked], an optional [action] and a [pictures] flag.
 */
data class ChatCard(
    val key: String,
    val question: String,
    val multiple: Boolean = false,
    val options: List<ChatOption> = emptyList(),
    /** Keys previously ticked. */
    val ticked: List<String> = emptyList(),
    /** Optional action mark; null when the card has none. */
    val action: String? = null,
    val pictures: Boolean = false,
)
