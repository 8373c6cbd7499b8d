package com.altatix.supercanvas.canvas

import com.altatix.supercanvas.canvas.model.CanvasDocument

/** A canvas in the built-in template library. */
data class CanvasTemplate(
    val id: String,
    val title: String,
    val description: String,
    val document: CanvasDocument,
    /** Library section this template is grouped under. */
    val category: String = "Basic",
)
