/*
 * Carries an upload's name and media type, with its content held as one string.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasAssetUpload(
    val name: String,
    val mediaType: String,
    val data: String,
)
