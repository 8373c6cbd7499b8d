package com.altatix.supercanvas.compose

/** The lines a drafted part or connection cites: [file], from [line] to [end] (the one line when end is left out). */
data class DraftSource(val file: String, val line: Int, val end: Int? = null) {
    /** The last cited line. */
    val last: Int get() = end ?: line
}
