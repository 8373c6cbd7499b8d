/*
 * Holds one board step; its state defaults to DONE and its summary to empty.
 */
package com.altatix.supercanvas.board

data class BoardStep(
    val id: String,
    val title: String,
    val summary: String = "",
    val state: StepState = StepState.DONE,
)
