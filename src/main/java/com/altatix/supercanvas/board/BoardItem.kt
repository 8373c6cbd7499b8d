package com.altatix.supercanvas.board

import com.altatix.diagram.DiagramSource

/** A node in a frame. */
data class BoardItem(
    /** Stable id used to wire [BoardLink.from]/[BoardLink.to]. */
    val id: String,
    /** What the node shows. */
    val label: String,
    /** Short kind tag of the node. */
    val kind: String,
    /** Secondary kind line of the node. */
    val detail: String,
    val source: DiagramSource,
)
