package com.altatix.scene.script

/** One step of the story: the [lines] said while [blocks] are shown. */
data class ScriptStep(
    val title: String,
    val lines: List<String> = emptyList(),
    val blocks: List<String> = emptyList(),
)
