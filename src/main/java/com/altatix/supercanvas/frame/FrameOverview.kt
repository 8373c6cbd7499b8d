package com.altatix.supercanvas.frame

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.subject.BoardSubjects

/**
 * Relevance-ranked trimming of a frame: only the most salient items are kept; links to trimmed
 * items or from files outside the subjects are hidden too, and a note tells how many were left out.
 */
object FrameOverview {
    const val ITEMS = 24

    fun of(frame: BoardFrame, subjects: BoardSubjects): BoardFrame {
        // The sort is stable, so items with equal relevance keep their frame order. At most ITEMS
        // ids survive.
        val kept = frame.items
            .sortedByDescending { subjects.relevance(it.label) }
            .take(ITEMS)
            .mapTo(LinkedHashSet()) { it.id }
        // Filtering the original list keeps frame order rather than relevance order.
        val items = frame.items.filter { it.id in kept }
        val links = frame.links.filter { it.from in kept && it.to in kept && subjects.contains(it.source.file) }
        val trimmed = frame.items.size - items.size
        // For example, 30 items and 5 dropped links give "6 items and 5 relationships".
        val notes = frame.notes + if (trimmed > 0 || links.size < frame.links.size) listOf(
            "$trimmed items and ${frame.links.size - links.size} relationships outside this overview. " +
                "Open the full diagram to inspect them.",
        ) else emptyList()
        return frame.copy(items = items, links = links, notes = notes)
    }
}
