package com.altatix.supercanvas.chat.model

// A reference to an element, by path and optionally symbol and line.
data class ChatRef(
    val kind: String,
    val label: String,
    val path: String,
    val symbol: String? = null,
    val line: Int? = null,
)
