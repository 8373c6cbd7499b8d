package com.altatix.supercanvas.intent

/**
 * What the board should do in response to a request: the intent kind, a reply
 * text, an optional view, the reason and an optional code flag.
 */
data class BoardIntent(
    val kind: IntentKind,
    val reply: String = "",
    val view: String? = null,
    val why: String = "",
    val code: Boolean? = null
) {
    /**
     * Shared default: EXPLAIN with empty reply and reason, no view or code flag.
     */
    companion object {
        val EXPLAIN = BoardIntent(IntentKind.EXPLAIN)
    }
}
