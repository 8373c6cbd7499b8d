/*
 * Data holder pairing a titled canvas document with a goal, optional model and thinking strings,
 * and conversation lines; every field has a default.
 */
package com.altatix.supercanvas.scene

import com.altatix.supercanvas.canvas.model.CanvasDocument

data class CanvasDirectRequest(
    val title: String = "",
    val document: CanvasDocument = CanvasDocument(),
    val goal: String = "",
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList(),
)
