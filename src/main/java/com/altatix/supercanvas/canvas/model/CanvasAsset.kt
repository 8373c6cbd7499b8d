/*
 * Pairs an asset id and media type with its raw content held in memory as bytes.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasAsset(
    val id: String,
    val mediaType: String,
    val bytes: ByteArray,
)
