package com.altatix.client.response

/** A cited span of a file. */
data class CodeLocation(val file: String, val startLine: Int, val endLine: Int, val label: String)
