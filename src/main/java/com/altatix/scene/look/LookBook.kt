package com.altatix.scene.look

import com.altatix.scene.script.ScriptBlock

/** Decides which look each block of a script wears. */
interface LookBook {
    /** The look [block] wears. */
    fun lookOf(block: ScriptBlock): BlockLook
}
