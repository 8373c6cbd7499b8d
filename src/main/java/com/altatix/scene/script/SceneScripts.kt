/*
 * Builds the SceneScript that compiles back into a laid-out Scene, so a scene can be edited as a
 * script and compiled again. It swaps back the names that SceneCompiler changes (summary to deck,
 * pin title to kind, image to asset, zone label to title) and drops positions, since compiling
 * places blocks afresh.
 */
package com.altatix.scene.script

import com.altatix.scene.look.LookBook
import com.altatix.scene.model.Scene

/** Turns a laid-out scene back into the script that paints it. */
object SceneScripts {

    /**
     * The script of [scene]. A block's colour is kept only where it differs from the colour its
     * look already has in [looks], so the script compiles back to the same blocks.
     */
    fun of(scene: Scene, looks: LookBook): SceneScript = SceneScript(
        title = scene.title,
        deck = scene.summary,
        blocks = scene.blocks.map { block ->
            val written = ScriptBlock(
                block.id, block.label, block.kind, block.detail,
                source = block.source, logo = block.logo, path = block.path,
            )
            // The look is found for the block written without a tone: a block in its look's own
            // colour gets a null tone, and compiling gives it that colour back.
            written.copy(tone = block.tone.takeIf { it != looks.lookOf(written).tone })
        },
        links = scene.links.map { ScriptLink(it.from, it.to, it.label, it.id) },
        steps = scene.steps.map { ScriptStep(it.title, it.lines, it.blocks) },
        notes = scene.notes,
        pins = scene.pins.map { ScriptPin(it.block, it.text, kind = it.title, id = it.id, asset = it.image) },
        zones = scene.zones.map { ScriptZone(it.id, it.label, it.blocks, it.tone) },
    )
}
