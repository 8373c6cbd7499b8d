/*
 * Gives each block the look recorded for its id, and otherwise the catalogue look for its kind.
 */
package com.altatix.scene.look

import com.altatix.scene.script.ScriptBlock

/** Looks chosen per block id, as a diagram drew them; other blocks wear what [Looks] gives. */
class OwnLooks(private val looks: Map<String, BlockLook>) : LookBook {
    override fun lookOf(block: ScriptBlock): BlockLook = looks[block.id] ?: Looks.lookOf(block)
}
