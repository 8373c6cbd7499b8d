package com.altatix.scene.story

/** Blocks told together in one step, under [title] when it has one, with [words] said about them. */
data class StoryGroup(
    val title: String?,
    val blocks: List<String>,
    val words: List<String> = emptyList(),
)
