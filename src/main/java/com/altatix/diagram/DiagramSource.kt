package com.altatix.diagram

/** Where a diagram part comes from: a file and its lines, and the symbol it stands for. */
data class DiagramSource(
    val file: String,
    val startLine: Int,
    val endLine: Int = startLine,
    val symbolId: String? = null,
)
