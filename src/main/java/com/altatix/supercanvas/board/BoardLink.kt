package com.altatix.supercanvas.board

import com.altatix.diagram.DiagramSource

/**
 * A labeled, evidence-carrying relationship between two items.
 * [from]/[to] are [BoardItem.id]s.
 */
data class BoardLink(
    val from: String,
    val to: String,
    val label: String,
    val evidence: String,
    val source: DiagramSource,
    /** Cross-frame target: when set, [to] is an id in that other frame. */
    val toFrame: FrameKind? = null,
)
