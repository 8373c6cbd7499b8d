/*
 * Checks a drafted board and returns every problem found as one sentence each, so an empty list
 * means the board can be drawn. problems runs its checks in a fixed order: the layout and
 * top-level fields, then sections, then each part, then rules for the chosen layout, then
 * connections. Checks only add messages and never stop early, so one call reports everything at
 * once. Line citations on parts and connections all go through source, which uses the project file
 * set and the suspending line counter.
 */
package com.altatix.supercanvas.compose

import com.altatix.supercanvas.canvas.model.AiProviders
import com.altatix.supercanvas.canvas.model.DeviceKind

/**
 * Checks a drafted board before it is drawn.
 */
class DraftCheck(
    /** The project's files, as list_files gives them. */
    private val files: Set<String>,
    /** Lines in a file, or null if it cannot be read. */
    private val lineCount: suspend (String) -> Int?,
    /** The layout the reader chose, or null. */
    private val chosen: BoardLayout? = null,
    private val most: Int = MAX_ELEMENTS,
) {
    /** What is wrong with the board, one sentence each. Empty means it can be drawn. */
    suspend fun problems(draft: BoardDraft): List<String> = buildList {
        // BoardLayout.of gives null for an unknown layout. Checking goes on anyway, and the layout
        // rules further down then fall to their else branch.
        val layout = BoardLayout.of(draft.layout)
        if (layout == null) {
            add("Set layout to one of ${BoardLayout.entries.joinToString { it.id }}.")
        }
        // With an unknown layout and a chosen one, both this message and the one above are added.
        if (chosen != null && layout != chosen) add(
            "The reader chose the ${chosen.id} layout; draw it as that.",
        )
        if (draft.title.isBlank()) add("Give the board a title.")
        if (draft.summary.isBlank()) add("Give the board a one-sentence summary.")
        if (draft.elements.isEmpty()) add("Put at least one part of the code on the board.")
        if (draft.elements.size > most) {
            add("Use at most $most parts; group the rest into one part that names them.")
        }

        // associateBy keeps only the last section for a repeated id, so the map shrinks. For
        // example, ids a, a, b give a map of size 2 against a list of 3.
        val sections = draft.sections.associateBy { it.id }
        if (sections.size != draft.sections.size) add("Two sections share an id.")
        draft.sections.forEach { section ->
            if (section.title.isBlank()) add("Section ${section.id} has no title.")
            val parent = section.parent
            when {
                parent == null -> Unit
                parent !in sections -> add(
                    "Section ${section.id} sits in $parent, which is not a section.",
                )
                else -> {
                    // Walk up the parents; coming back to a seen section means a cycle.
                    val seen = mutableSetOf<String>()
                    // Example: a has parent b and b has parent a. The walk visits a, then b, then
                    // reaches a again, so add fails with at still set. A chain that ends at a
                    // section with no parent leaves at as null.
                    var at: String? = section.id
                    while (at != null && seen.add(at)) at = sections[at]?.parent
                    if (at != null) add("Section ${section.id} is inside itself.")
                }
            }
        }

        // Holds only distinct, non-blank part ids. The connection checks below test against it, so
        // a connection to a blank id counts as not on the board.
        val ids = mutableSetOf<String>()
        for (el in draft.elements) {
            // The blank test short-circuits, so a blank id is never added to ids. A repeated id is
            // reported once for each extra use.
            if (el.id.isBlank() || !ids.add(el.id)) {
                add("Part ids must be distinct and not blank: ${el.id.ifBlank { "(blank)" }}.")
            }
            if (el.kind !in DraftElement.KINDS) {
                add("Part ${el.id} is a ${el.kind}; use one of ${DraftElement.KINDS.joinToString()}.")
            }
            if (el.label.isBlank()) add("Part ${el.id} has no label.")
            if (el.section != null && el.section !in sections) {
                add("Part ${el.id} sits in ${el.section}, which is not a section.")
            }
            // The pattern must match the whole logo. "awslambda" passes, while "aws-lambda" and
            // "AWS" fail.
            if (el.logo != null && !LOGO.matches(el.logo)) {
                add("Part ${el.id}'s logo ${el.logo} is not a simple-icons slug (lower-case letters and digits).")
            }
            if (el.kind == "device" && DeviceKind.of(el.device) == null) {
                add(
                    "Part ${el.id} (${el.label}) is a device; set device to one of " +
                        DeviceKind.entries.joinToString { it.id } + ".",
                )
            }
            if (el.kind == "explainer" && el.detail.isBlank()) {
                add(
                    "Part ${el.id} (${el.label}) is an explainer: say in its detail what its page " +
                        "should show and how the reader plays with it.",
                )
            }
            if (el.kind == "code" && el.code.isNullOrBlank()) {
                add(
                    "Part ${el.id} (${el.label}) is code: put the code itself in code, every " +
                        "line, and its language in language.",
                )
            }
            // A model's logo must also name a known provider, not just look like a slug.
            if (el.kind == "model" && el.logo != null && AiProviders.of(el.logo) == null) {
                add(
                    "Part ${el.id} (${el.label}) is a model; set its logo to its provider, one of " +
                        "${AiProviders.ALL.joinToString { it.slug }}, or leave it out.",
                )
            }
            val src = el.source
            when {
                // A missing citation is only a problem for kinds in CITED, and never when the
                // draft is an idea.
                src == null -> if (el.kind in DraftElement.CITED && !draft.idea) add(
                    "Part ${el.id} (${el.label}) is a ${el.kind} and must cite its lines: " +
                        """{"file", "line", "end"}.""",
                )
                else -> source(src)?.let { add("Part ${el.id} (${el.label}): $it") }
            }
        }

        when (layout) {
            // In these layouts, each step or decision needs both a lane and an order.
            BoardLayout.SWIMLANE, BoardLayout.SEQUENCE, BoardLayout.TIMELINE ->
                draft.elements
                    .filter { it.kind == "step" || it.kind == "decision" }
                    .forEach { el ->
                        if (el.section == null || el.order == null) add(
                            "In a ${layout.id}, step ${el.id} (${el.label}) needs its lane " +
                                "(section) and its order.",
                        )
                    }
            // Zero topics and two topics are both rejected.
            BoardLayout.MIND_MAP ->
                if (draft.elements.count { it.kind == "topic" } != 1) {
                    add("A mind map has exactly one topic in the middle.")
                }
            else -> Unit
        }

        for (edge in draft.connections) {
            if (edge.from !in ids || edge.to !in ids) add(
                "Connection ${edge.from} \u2192 ${edge.to} joins a part that is not on the board.",
            )
            if (edge.from == edge.to) add(
                "Connection ${edge.from} \u2192 ${edge.to} joins a part to itself.",
            )
            edge.source?.let { src ->
                source(src)?.let { add("Connection ${edge.from} \u2192 ${edge.to}: $it") }
            }
            // Only "call" is accepted as a claim.
            if (edge.claim != null && !edge.claimsCall) add(
                "Connection ${edge.from} \u2192 ${edge.to} claims \"${edge.claim}\"; the only " +
                    "claim is \"call\" (one function calls the other). Leave claim out for " +
                    "anything else.",
            )
        }
    }

    /**
     * Returns null when the citation fits, otherwise a message the caller prefixes with the part
     * or connection. Files outside the set are turned away before lineCount is ever called on
     * them.
     */
    private suspend fun source(src: DraftSource): String? {
        if (src.file !in files) {
            return "${src.file} is not a file of this project; use a path as list_files or search_code gives it."
        }
        val count = lineCount(src.file) ?: return "${src.file} could not be read."
        return when {
            // The range is inclusive and must lie within 1..count. With 50 lines, 10–60, 0–5 and
            // 20–10 are all rejected, while 50–50 passes.
            src.line < 1 || src.last < src.line || src.last > count ->
                "${src.file} has lines 1\u2013$count; ${src.line}\u2013${src.last} is not within them."

            else -> null
        }
    }

    companion object {
        /**
         * Default for most, the cap on parts a board may hold.
         */
        const val MAX_ELEMENTS = 40

        private val LOGO = Regex("[a-z0-9]+")
    }
}
