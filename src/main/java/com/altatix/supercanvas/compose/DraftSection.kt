package com.altatix.supercanvas.compose

/**
 * A grouping of elements. `parent` nests one inside another.
 */
data class DraftSection(
    val id: String,
    val title: String,
    val parent: String? = null,
)
