/*
 * Pairs a title and canvas document; both have defaults, so construction needs no arguments.
 */
package com.altatix.supercanvas.scene

import com.altatix.supercanvas.canvas.model.CanvasDocument

data class CanvasSceneRequest(
    val title: String = "",
    val document: CanvasDocument = CanvasDocument(),
)
