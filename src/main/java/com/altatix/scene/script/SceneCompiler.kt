/*
 * Turns a SceneScript into a Scene in two passes. First, problems checks every id, reference and
 * limit, and compile returns Refused with the whole list if anything is wrong. Only a script that
 * passes is laid out. The block ids and (from, to) link pairs go to the RowOrder or to GridLayout,
 * and each block's cell is read from the layers that come back. Each block then takes its kind and
 * colour from the LookBook, and links, steps, pins and zones are copied field for field into their
 * scene types.
 */
package com.altatix.scene.script

import com.altatix.scene.layout.GridLayout
import com.altatix.scene.layout.RowOrder
import com.altatix.scene.look.LookBook
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBlock
import com.altatix.scene.model.SceneLink
import com.altatix.scene.model.ScenePin
import com.altatix.scene.model.SceneStep
import com.altatix.scene.model.SceneZone

/**
 * Lays a script out into a scene, or refuses it with its problems. Blocks wear what [looks]
 * gives them and are placed in layers from their links: by [order] when it is given, else by
 * [GridLayout]. A story longer than [limits] allows is refused.
 */
class SceneCompiler(
    private val looks: LookBook,
    private val order: RowOrder? = null,
    private val limits: ScriptLimits = ScriptLimits(),
) {

    /** The scene [script] paints, or every problem that keeps it from one. */
    fun compile(script: SceneScript): ScriptResult {
        // Every problem is gathered before any is returned, so one refusal names all the faults of
        // a script, not only the first.
        val problems = problems(script)
        if (problems.isNotEmpty()) return ScriptResult.Refused(problems)

        val ids = script.blocks.map { it.id }
        val edges = script.links.map { it.from to it.to }
        // Both placers get the same ids and pairs; order is used whenever it is set.
        val layers = (order?.place(ids, edges) ?: GridLayout.place(ids, edges)).layers
        val at = HashMap<String, Pair<Int, Int>>()
        // x is a block's index within its layer and y is the layer's index: with layers [[a, b],
        // [c]], b sits at (1, 0) and c at (0, 1).
        layers.forEachIndexed { y, layer -> layer.forEachIndexed { x, id -> at[id] = x to y } }

        val blocks = script.blocks.map { block ->
            val look = looks.lookOf(block)
            // getValue throws for an id that is in no layer, so the placer must return every id it
            // was given.
            val (x, y) = at.getValue(block.id)
            SceneBlock(
                id = block.id,
                label = block.label,
                kind = look.kind,
                detail = block.detail,
                x = x,
                y = y,
                path = block.path,
                source = block.source,
                logo = block.logo,
                // The block's own colour wins over its look's.
                tone = block.tone ?: look.tone,
            )
        }
        // Names change on the way across: deck becomes summary, a pin's kind becomes its title and
        // its asset its image, and a zone's title becomes its label.
        return ScriptResult.Compiled(
            Scene(
                title = script.title,
                summary = script.deck,
                blocks = blocks,
                links = script.links.map { SceneLink(it.id, it.from, it.to, it.label) },
                steps = script.steps.map { SceneStep(it.title, it.lines, it.blocks) },
                notes = script.notes,
                pins = script.pins.map { ScenePin(it.id, it.block, it.text, title = it.kind, image = it.asset) },
                zones = script.zones.map { SceneZone(it.id, it.title, it.blocks, it.tone) },
            ),
        )
    }

    /** What is wrong with [script]: ids that are blank or repeated, ends that name no block, too many steps. */
    private fun problems(script: SceneScript): List<String> {
        val problems = mutableListOf<String>()
        // An empty script is refused, but the checks below still run and add their own problems.
        if (script.blocks.isEmpty()) problems += "the scene has no blocks"
        // known holds only the ids accepted so far, so every later check tests against non-blank,
        // distinct block ids.
        val known = HashSet<String>()
        for (block in script.blocks) {
            // A blank id is not added to known, so any link, step, pin or zone naming it is
            // reported as well.
            if (block.id.isBlank()) problems += "a block has no id"
            else if (!known.add(block.id)) problems += "two blocks share the id ${block.id}"
        }
        val links = HashSet<String>()
        for (link in script.links) {
            // Link ids must be distinct too.
            if (!links.add(link.id)) problems += "two links share the id ${link.id}"
            // Each end is checked on its own, so a link with both ends unknown adds two problems.
            listOf(link.from, link.to).filter { it !in known }
                .forEach { problems += "link ${link.id} joins $it, which is not a block" }
        }
        // With the default limits, a story of 13 steps is refused, since 13 > 12.
        if (script.steps.size > limits.steps) {
            problems += "the story has ${script.steps.size} steps, more than the ${limits.steps} allowed"
        }
        // Steps are counted from 1 in the messages, so the first step is reported as step 1.
        script.steps.forEachIndexed { index, step ->
            step.blocks.filter { it !in known }
                .forEach { problems += "step ${index + 1} (${step.title}) shows $it, which is not a block" }
        }
        for (pin in script.pins) {
            if (pin.block !in known) problems += "note ${pin.id} is pinned to ${pin.block}, which is not a block"
        }
        for (zone in script.zones) {
            zone.blocks.filter { it !in known }
                .forEach { problems += "zone ${zone.id} holds $it, which is not a block" }
        }
        return problems
    }
}
