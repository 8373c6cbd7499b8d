package com.altatix.scene.model

/** One step of a scene: what is said ([lines]) while [blocks] are shown. */
data class SceneStep(
    val title: String,
    val lines: List<String> = emptyList(),
    val blocks: List<String> = emptyList(),
)
