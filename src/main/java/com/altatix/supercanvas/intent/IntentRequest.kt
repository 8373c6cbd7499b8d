package com.altatix.supercanvas.intent

/**
 * What a model needs to read a message: the message, what it pointed at, the chat so far, and
 * what is open.
 */
data class IntentRequest(
    val message: String,
    val refs: List<String> = emptyList(),
    val conversation: List<String> = emptyList(),
    /** What is open for the reader to change, by kind; null when nothing is. */
    val shown: String? = null,
)
