/*
 * Holds one board's document with its id, workspace, title, numeric version, and creation and
 * update times as Long values.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasBoard(
    val id: String,
    val workspace: String,
    val title: String,
    val document: CanvasDocument,
    val version: Long,
    val createdAt: Long,
    val updatedAt: Long,
)
