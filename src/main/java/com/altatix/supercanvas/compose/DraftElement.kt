package com.altatix.supercanvas.compose

/**
 * A drawn element. `id` is what connections reference. `section` names a grouping by id.
 * `step` elements carry an `order`. A `code` element carries its snippet in `code` + `language`.
 */
data class DraftElement(
    val id: String,
    val kind: String,
    val label: String,
    val detail: String = "",
    val section: String? = null,
    val source: DraftSource? = null,
    val logo: String? = null,
    val order: Int? = null,
    val device: String? = null,
    val code: String? = null,
    val language: String? = null,
    /** HTML content carried by the element. */
    val html: String? = null,
) {
    /**
     * Every kind in CITED also appears in KINDS, so a new cited kind belongs in both sets. The
     * constructor checks neither set, so `kind` can hold any string.
     */
    companion object {
        /** Every kind a draft element may declare. */
        val KINDS: Set<String> = setOf(
            "actor", "component", "store", "external", "step", "decision", "start", "end",
            "table", "topic", "ui", "model", "device", "code", "explainer", "note",
        )

        /** Kinds whose elements cite a source. */
        val CITED: Set<String> = setOf("component", "store", "step", "decision", "table", "ui")
    }
}
