/*
 * Turns groups of blocks into the steps of a narrated story. script walks the groups in order and
 * shares two pieces of state across them: shown, the ids that already have a step, and said, one
 * flag per link that is set once the link has been narrated. Each group keeps only its new, known
 * ids and claims every unsaid link whose ends are now both shown. Its step gets the group's words
 * plus one line per claimed link, or a description of each block when there are none. The title
 * comes from the group, else from shared, else from title over the labels.
 */
package com.altatix.scene.story

import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep

/** Tells groups of blocks as the steps of a story. */
object Story {

    /** Title of the opening step. */
    private const val OVERVIEW = "Overview"

    /**
     * The steps that tell [groups], in order. Texts in [sequences] and the [idea] are said first,
     * over the whole scene. Each group is then one step: its words, then each link that its
     * blocks complete, said once; a group with neither says what its blocks are. Links whose key
     * is in [hand] were drawn by hand and are said to be unconfirmed. Ids that name no block are
     * passed over, and a group left with no blocks is no step. An untitled group whose blocks
     * share one word in [titles] takes that word as its title, and its labels otherwise. The
     * opening step is made only when [overview] says so.
     */
    fun script(
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        groups: List<StoryGroup>,
        sequences: List<String>,
        idea: String?,
        hand: Set<String> = emptySet(),
        titles: Map<String, String?> = emptyMap(),
        overview: Boolean = true,
    ): List<ScriptStep> {
        val byId = blocks.associateBy { it.id }
        val steps = mutableListOf<ScriptStep>()
        // Texts are trimmed and blank ones dropped; if none are left, there is no opening step
        // even when overview is true.
        val opening = (sequences + listOfNotNull(idea)).map { it.trim() }.filter { it.isNotEmpty() }
        // The opening step shows every block, in the order given.
        if (overview && opening.isNotEmpty()) steps += ScriptStep(OVERVIEW, opening, blocks.map { it.id })

        val shown = HashSet<String>()
        val said = BooleanArray(links.size)
        for (group in groups) {
            // Ids shown by an earlier group are left out, so each block appears in at most one
            // group's step, and duplicates within a group collapse.
            val ids = group.blocks.filter { it in byId && it !in shown }.distinct()
            if (ids.isEmpty()) continue
            shown += ids
            // A link is said in the first step that shows both its ends.
            val joined = links.indices.filter { i ->
                !said[i] && links[i].from in shown && links[i].to in shown
            }
            // A link whose ends were shown by different groups is said in the later one: with
            // groups [a] then [b], a->b is said in the second step.
            joined.forEach { said[it] = true }
            // The group's words come first, then the link lines in the order of links.
            val lines = group.words + joined.map { line(links[it], byId, links[it].key() in hand) }
            val named = ids.map { byId.getValue(it) }
            // The descriptions are used only when the group has no words and claimed no link.
            steps += ScriptStep(
                group.title ?: shared(ids, titles) ?: title(named.map { it.label }),
                lines.ifEmpty { named.map(::describe) },
                ids,
            )
        }
        return steps
    }

    /** The one word that every block of a group of several has in [titles], or null. */
    private fun shared(ids: List<String>, titles: Map<String, String?>): String? =
        ids.map { titles[it] }.distinct().singleOrNull()?.takeIf { ids.size > 1 && it.isNotBlank() }

    /** "A → B: label", and a word that nothing confirms a link drawn by hand. */
    private fun line(link: ScriptLink, byId: Map<String, ScriptBlock>, hand: Boolean): String {
        // Both ends are in shown, which holds only known ids, so getValue finds them. A label of
        // only spaces adds nothing, so the line reads "A → B".
        val said = byId.getValue(link.from).label + " → " + byId.getValue(link.to).label +
            link.label.trim().let { if (it.isEmpty()) "" else ": $it" }
        return if (hand) "$said (drawn by hand: nothing in the code confirms it)" else said
    }

    /** A block's label with the first line of its detail. */
    private fun describe(block: ScriptBlock): String {
        // The first non-blank line of the detail is used, trimmed; a detail of only blank lines
        // gives just the label.
        val detail = block.detail.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        return if (detail == null) block.label else "${block.label}: $detail"
    }

    /** A title from labels: "A", "A and B", "A, B and C", or "A, B and 3 more". */
    private fun title(labels: List<String>): String = when {
        // named is never empty here, because a group with no ids makes no step.
        labels.size == 1 -> labels.single()
        // Two labels give "A and B" and three give "A, B and C"; five give "A, B and 3 more",
        // since size − 2 = 3.
        labels.size <= 3 -> labels.dropLast(1).joinToString(", ") + " and " + labels.last()
        else -> labels.take(2).joinToString(", ") + " and ${labels.size - 2} more"
    }
}
