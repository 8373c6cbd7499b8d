package com.altatix.supercanvas.compose

/**
 * One thing the reader pointed at while composing: a folder, a file, or a symbol in a file.
 */
data class ComposeRef(
    val kind: String,
    val path: String,
    val symbol: String? = null,
    val label: String = "",
)
