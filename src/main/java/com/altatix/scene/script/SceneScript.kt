package com.altatix.scene.script

/**
 * What a scene is written as before it is laid out: its blocks, links, steps, notes, pins and
 * zones. [deck] is the line said under the title.
 */
data class SceneScript(
    val title: String = "",
    val deck: String = "",
    val blocks: List<ScriptBlock> = emptyList(),
    val links: List<ScriptLink> = emptyList(),
    val steps: List<ScriptStep> = emptyList(),
    val notes: List<String> = emptyList(),
    val pins: List<ScriptPin> = emptyList(),
    val zones: List<ScriptZone> = emptyList(),
)
