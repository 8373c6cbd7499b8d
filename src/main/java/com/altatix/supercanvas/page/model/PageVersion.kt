package com.altatix.supercanvas.page.model

/** One revision of a page's HTML in its version history. [by] is [YOU] or [AI]. */
data class PageVersion(
    val title: String,
    val html: String,
    val by: String,
    val said: String = "",
    val at: Long = 0,
) {
    /**
     * Persisted verbatim in the versions JSON, so renaming these leaves stored rows with the old
     * values.
     */
    companion object {
        const val YOU = "you"
        const val AI = "ai"
    }
}
