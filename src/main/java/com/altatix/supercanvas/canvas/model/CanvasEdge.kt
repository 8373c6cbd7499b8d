package com.altatix.supercanvas.canvas.model

import com.altatix.diagram.DiagramSource

/**
 * A connector between two nodes, which it references by id rather than by position in a list.
 */
data class CanvasEdge(
    val id: String,
    val from: String,
    val to: String,
    /** Empty when the connector is unlabelled. */
    val label: String = "",
    val origin: CanvasOrigin = CanvasOrigin.USER,
    val evidence: String? = null,
    val source: DiagramSource? = null,
    val claim: String? = null,
)
