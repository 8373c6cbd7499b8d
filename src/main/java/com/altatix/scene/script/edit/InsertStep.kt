/*
 * Inserts a step by its position in the story and returns a new script, leaving the given one as
 * it was.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptStep

/**
 * Puts [step] into a script's story as step number [index], counted from 1; a number past the
 * end adds it last.
 */
class InsertStep(private val index: Int, private val step: ScriptStep) {

    /** [script] with the step inserted. */
    fun applyTo(script: SceneScript): SceneScript {
        // An index of 1 or less puts the step first; with 3 steps, index 9 gives at = 3, so the
        // step goes last.
        val at = (index - 1).coerceIn(0, script.steps.size)
        return script.copy(steps = script.steps.take(at) + step + script.steps.drop(at))
    }
}
