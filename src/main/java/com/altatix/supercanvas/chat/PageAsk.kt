package com.altatix.supercanvas.chat

/**
 * A request for a page: the [goal], the [refs] that shape it, an optional [model] and [thinking] override, the [current]
 * content if any, and the prior [conversation].
 */
internal data class PageAsk(
    val goal: String,
    val refs: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val current: String? = null,
    val conversation: List<String> = emptyList(),
)
