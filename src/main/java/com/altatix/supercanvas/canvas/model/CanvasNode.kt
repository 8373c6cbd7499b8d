package com.altatix.supercanvas.canvas.model

import com.altatix.diagram.DiagramSource

/**
 * One canvas node. One record covers every kind; the fields a kind doesn't use keep their defaults.
 *
 * The geometry [x], [y], [width] and [height] defines the node's rectangle. A null [parent] means the
 * canvas root.
 */
data class CanvasNode(
    val id: String,
    val type: CanvasNodeType,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    /** The enclosing node's id, or null for the canvas root. */
    val parent: String? = null,
    val text: String = "",
    val color: String? = null,
    val shape: String? = null,
    val icon: String? = null,
    val asset: String? = null,
    val source: DiagramSource? = null,
    val detail: String = "",
    val origin: CanvasOrigin = CanvasOrigin.USER,
    val path: String? = null,
    val expanded: Boolean = false,
    val kind: String? = null,
    // Embedded source code and its language, for code-carrying nodes.
    val code: String? = null,
    val language: String? = null,
    val html: String? = null,
)
