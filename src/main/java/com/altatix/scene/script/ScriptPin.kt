package com.altatix.scene.script

/**
 * A note pinned to [block]: its [text], under [kind] as a title when it has one, or a picture at
 * the [asset] URL.
 */
data class ScriptPin(
    val block: String,
    val text: String,
    val kind: String? = null,
    val id: String,
    val asset: String? = null,
)
