/*
 * Checks that SceneCompiler turns a SceneScript into a scene, or refuses it with a list of
 * problems. The shared script has three blocks in different looks, one link, one step, a pin and a
 * zone. compile returns ScriptResult.Compiled holding the scene, or ScriptResult.Refused when a
 * link or step names an unknown block or the script goes past its ScriptLimits. Looks supplies
 * each block kind's default appearance.
 */
package com.altatix.scene

import com.altatix.diagram.DiagramSource
import com.altatix.scene.look.Looks
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SceneCompilerTest {

    /**
     * The third block names a look that Looks does not have, so the compiled scene falls back to a
     * plain box with no tone.
     */
    private val script = SceneScript(
        title = "Pay",
        deck = "How a payment goes",
        blocks = listOf(
            ScriptBlock("web", "Web", "client", "", logo = "react"),
            ScriptBlock("pay", "pay()", "function", "", source = DiagramSource("src/Pay.kt", 4, 12), tone = "red"),
            ScriptBlock("odd", "Odd", "no-such-look", "", path = "src/odd"),
        ),
        links = listOf(ScriptLink("web", "pay", "posts", "l1")),
        steps = listOf(ScriptStep("Pay", listOf("The web page pays."), listOf("web", "pay"))),
        notes = listOf("A note."),
        pins = listOf(ScriptPin("pay", "/a.png", kind = "Shot", id = "p1", asset = "/api/supercanvas/assets/a")),
        zones = listOf(ScriptZone(id = "z", title = "Server", blocks = listOf("pay"), tone = "blue")),
    )

    @Test
    fun `the compiler refuses links and steps that name no block, and stories too long`() {
        // copy keeps the good link and step and adds one of each that names a missing block.
        val bad = script.copy(
            links = script.links + ScriptLink("pay", "ghost", "", "l2"),
            steps = script.steps + ScriptStep("Lost", emptyList(), listOf("nowhere")),
        )
        // A limit of one step also makes the two-step story too long, so three problems come back
        // together, not just the first.
        val refused = SceneCompiler(Looks, limits = ScriptLimits(steps = 1)).compile(bad) as ScriptResult.Refused
        // The problems come links first, then the step count, then each step's blocks.
        assertEquals(
            listOf(
                "link l2 joins ghost, which is not a block",
                "the story has 2 steps, more than the 1 allowed",
                "step 2 (Lost) shows nowhere, which is not a block",
            ),
            refused.problems,
        )
    }

    @Test
    fun `a script compiles to blocks in their looks`() {
        val scene = (SceneCompiler(Looks).compile(script) as ScriptResult.Compiled).scene

        // The client block takes yellow from its look, while the function block's own red tone
        // wins over its look.
        assertEquals(listOf("client" to "yellow", "function" to "red", "box" to null), scene.blocks.map { it.kind to it.tone })
        // web and odd sit in row 0, and pay, the target of the only link, sits in row 1 under web.
        assertEquals(listOf(0 to 0, 0 to 1, 1 to 0), scene.blocks.map { it.x to it.y })
        // The deck becomes the scene's summary.
        assertEquals("How a payment goes", scene.summary)
        // A pin's kind becomes its title and its asset path becomes its image, in place of the raw
        // "/a.png".
        assertEquals("Shot" to "/api/supercanvas/assets/a", scene.pins.single().let { it.title to it.image })
    }
}
