/*
 * Plain board contents: sections, elements and connections, with none of a draft's metadata.
 */
package com.altatix.supercanvas.compose

data class BoardSnapshot(
    val sections: List<DraftSection> = emptyList(),
    val elements: List<DraftElement> = emptyList(),
    val connections: List<DraftConnection> = emptyList(),
)
