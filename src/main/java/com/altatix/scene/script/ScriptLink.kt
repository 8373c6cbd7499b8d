package com.altatix.scene.script

/** An arrow from block [from] to block [to]. */
data class ScriptLink(
    val from: String,
    val to: String,
    val label: String = "",
    val id: String,
) {
    /** The pair of blocks it joins, in its direction: one link per key tells a pair. */
    fun key(): String = "$from->$to"
}
