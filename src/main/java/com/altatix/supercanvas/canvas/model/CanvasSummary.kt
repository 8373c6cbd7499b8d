package com.altatix.supercanvas.canvas.model

/** Gallery-list summary of one design. */
data class CanvasSummary(
    val id: String,
    val title: String,
    val elements: Int,
    val createdAt: Long,
    val updatedAt: Long,
    /** Shapes to sketch the design in the gallery card. */
    val preview: List<CanvasPreviewBox> = emptyList(),
    /** Whether the design was hidden behind a scene. */
    val scene: Boolean = false,
)
