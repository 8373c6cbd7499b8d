package com.altatix.supercanvas.compose

/** A change to a part already on the board; a field left null stays as it is. */
data class DraftUpdate(
    val id: String,
    val label: String? = null,
    val detail: String? = null,
    val section: String? = null,
    val code: String? = null,
)
