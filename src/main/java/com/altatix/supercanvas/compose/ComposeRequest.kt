package com.altatix.supercanvas.compose

/**
 * One turn at the reader's question, with what the reader pointed at and the chat before it.
 */
data class ComposeRequest(
    val question: String,
    val layout: String? = null,
    val refs: List<ComposeRef> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList(),
)
