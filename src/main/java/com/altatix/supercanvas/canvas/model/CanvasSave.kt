package com.altatix.supercanvas.canvas.model

/**
 * The document and the title change independently; a save may carry either, both or neither.
 */
data class CanvasSave(
    val version: Long,
    /** The edited document, or null when the save leaves the document as it is. */
    val document: CanvasDocument? = null,
    /** The new title. Null unless the save renames the design. */
    val title: String? = null,
)
