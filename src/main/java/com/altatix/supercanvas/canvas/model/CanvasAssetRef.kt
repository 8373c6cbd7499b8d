/*
 * Links an asset id to a URL string, carrying no content of its own.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasAssetRef(
    val id: String,
    val url: String,
)
