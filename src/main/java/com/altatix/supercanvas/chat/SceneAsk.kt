package com.altatix.supercanvas.chat

/**
 * A request for a scene: the [goal], the [refs] that shape it, an optional [model] and [thinking] override, and the
 * prior [conversation].
 */
internal data class SceneAsk(
    val goal: String,
    val refs: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList(),
)
