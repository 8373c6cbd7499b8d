package com.altatix.supercanvas.compose

/**
 * Every field has a default, so an empty reply still yields a usable draft.
 */
data class BoardDraft(
    val layout: String = "",
    val title: String = "",
    val summary: String = "",
    val sections: List<DraftSection> = emptyList(),
    val elements: List<DraftElement> = emptyList(),
    val connections: List<DraftConnection> = emptyList(),
    // The view recommended for opening this board.
    val view: String = "board",
    // The model's own reasoning for the board's shape. Empty when the
    // reply says nothing.
    val why: String = "",
    // What kind of subject this board draws: CODE or IDEA. Replies that
    // omit it decode as CODE.
    val subject: String = CODE,
) {
    /**
     * Trimmed and case-insensitive, so " Idea " counts; an empty, unknown or missing subject reads
     * as a code board.
     */
    val idea: Boolean get() = subject.trim().equals(IDEA, ignoreCase = true)

    companion object {
        const val CODE = "code"
        const val IDEA = "idea"
    }
}
