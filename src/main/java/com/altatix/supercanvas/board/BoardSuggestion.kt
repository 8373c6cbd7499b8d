/*
 * Groups folder strings with two separate FrameKind lists, named kinds and suggested.
 */
package com.altatix.supercanvas.board

data class BoardSuggestion(
    val folders: List<String>,
    val kinds: List<FrameKind>,
    val suggested: List<FrameKind>,
)
