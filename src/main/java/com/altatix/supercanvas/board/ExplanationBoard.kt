/*
 * Holds a question with its frames, summary and notes; snapshot may be null and version defaults
 * to 1.
 */
package com.altatix.supercanvas.board

data class ExplanationBoard(
    val question: String,
    val scope: String,
    val workspace: String,
    val snapshot: String?,
    val frames: List<BoardFrame>,
    val summary: String,
    val ai: Boolean,
    val notes: List<String>,
    val version: Int = 1,
)
