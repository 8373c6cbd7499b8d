package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript

/**
 * Takes block [id] out of a script, with its links and pins; steps and zones stop naming it,
 * and a step or zone left with no blocks by that goes too.
 */
class RemoveBlock(private val id: String) {

    /** [script] without the block. */
    fun applyTo(script: SceneScript): SceneScript = script.copy(
        blocks = script.blocks.filter { it.id != id },
        links = script.links.filter { it.from != id && it.to != id },
        steps = script.steps.mapNotNull { step ->
            if (id !in step.blocks) step
            else step.copy(blocks = step.blocks - id).takeIf { it.blocks.isNotEmpty() }
        },
        pins = script.pins.filter { it.block != id },
        zones = script.zones.mapNotNull { zone ->
            if (id !in zone.blocks) zone
            else zone.copy(blocks = zone.blocks - id).takeIf { it.blocks.isNotEmpty() }
        },
    )
}
