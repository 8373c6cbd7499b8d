package com.altatix.scene.model

/** A named area around [blocks], drawn in [tone] when it has one. */
data class SceneZone(
    val id: String,
    val label: String,
    val blocks: List<String> = emptyList(),
    val tone: String? = null,
)
