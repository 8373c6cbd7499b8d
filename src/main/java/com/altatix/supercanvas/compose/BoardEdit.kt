/*
 * Describes one change to a board: a draft of things to add, updates, strings to remove, and an
 * optional prose answer.
 */
package com.altatix.supercanvas.compose

data class BoardEdit(
    val summary: String = "",
    val add: BoardDraft = BoardDraft(),
    val update: List<DraftUpdate> = emptyList(),
    val remove: List<String> = emptyList(),
    // Optional prose reply from the model; empty by default.
    val answer: String = "",
) {
    /**
     * False when only summary or answer is set, or when add carries just title or layout.
     */
    val changes: Boolean
        get() = add.elements.isNotEmpty() ||
            add.sections.isNotEmpty() ||
            add.connections.isNotEmpty() ||
            update.isNotEmpty() || remove.isNotEmpty()
}
