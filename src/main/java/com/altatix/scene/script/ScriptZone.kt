package com.altatix.scene.script

/** A titled area that holds [blocks], drawn in [tone] when it has one. */
data class ScriptZone(
    val id: String,
    val title: String,
    val blocks: List<String> = emptyList(),
    val tone: String? = null,
)
