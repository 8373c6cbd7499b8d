package com.altatix.supercanvas.chat.model

// A picture attached to a chat entry.
data class ChatPicture(
    val asset: String,
    val name: String,
    val mediaType: String,
)
