package com.altatix.scene.model

/**
 * A laid-out scene: its blocks on a grid, the links between them, and the steps that tell it.
 * [id] is the board it is kept on, when it is kept.
 */
data class Scene(
    val id: String? = null,
    val title: String = "",
    val summary: String = "",
    val blocks: List<SceneBlock> = emptyList(),
    val links: List<SceneLink> = emptyList(),
    val steps: List<SceneStep> = emptyList(),
    val notes: List<String> = emptyList(),
    val pins: List<ScenePin> = emptyList(),
    val zones: List<SceneZone> = emptyList(),
)
