/*
 * Adds a link, or replaces one, and returns a copied script.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptLink

/** Puts [link] in a script: in place of the link with its key, else after the others. */
class SetLink(private val link: ScriptLink) {

    /** [script] with the link set. */
    fun applyTo(script: SceneScript): SceneScript =
        if (script.links.any { it.key() == link.key() }) {
            // Links are matched by direction and ends, not by id. Setting a->b replaces the old
            // a->b link even when the ids differ, while b->a is added beside it.
            script.copy(links = script.links.map { if (it.key() == link.key()) link else it })
        } else {
            script.copy(links = script.links + link)
        }
}
