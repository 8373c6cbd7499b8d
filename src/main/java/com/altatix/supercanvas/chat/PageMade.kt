package com.altatix.supercanvas.chat

/** A made page: its [html], a short [title] and [summary], its [height], and any [problems] found with it. */
internal data class PageMade(
    val html: String?,
    val title: String = "",
    val summary: String = "",
    val height: Int = 0,
    val problems: List<String> = emptyList(),
)
