package com.altatix.supercanvas.canvas.model

/**
 * One AI provider: [slug] identifies it, [title] and [model] are its display names,
 * and [words] are the words that name it in prose.
 */
data class AiProvider(
    val slug: String,
    val title: String,
    val model: String,
    val words: Set<String>,
)
