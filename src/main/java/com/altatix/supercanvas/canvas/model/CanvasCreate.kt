/*
 * Describes a new board; every field has a default, so CanvasCreate() with no arguments is valid.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasCreate(
    val title: String = "",
    val template: String? = null,
    val document: CanvasDocument? = null,
)
