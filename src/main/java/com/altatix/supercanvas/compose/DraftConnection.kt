package com.altatix.supercanvas.compose

/**
 * A drawn relationship between two ids. `claim = "call"` marks the connection as a call.
 */
data class DraftConnection(
    val from: String,
    val to: String,
    val label: String = "",
    val source: DraftSource? = null,
    val claim: String? = null,
) {
    /**
     * Surrounding whitespace is ignored but case is not; a null claim gives false.
     */
    val claimsCall: Boolean get() = claim?.trim() == "call"
}
