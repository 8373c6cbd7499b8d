/*
 * Adds a block, or replaces the one with the same id, and returns a copied script.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock

/** Puts [block] in a script: in place of the block with its id, else after the others. */
class SetBlock(private val block: ScriptBlock) {

    /** [script] with the block set. */
    fun applyTo(script: SceneScript): SceneScript =
        if (script.blocks.any { it.id == block.id }) {
            // Every block with that id is replaced in its own position, so the order of the list
            // is kept.
            script.copy(blocks = script.blocks.map { if (it.id == block.id) block else it })
        } else {
            script.copy(blocks = script.blocks + block)
        }
}
