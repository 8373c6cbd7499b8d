/*
 * Takes Layering's layers and sorts each one by the columns already fixed in the layer above, then
 * wraps wide layers into rows.
 */
package com.altatix.scene.layout

/**
 * Lays blocks out in layers from their links. Each layer is ordered so that a block sits under
 * the blocks that link to it, which keeps arrows short and crossing little.
 */
object GridLayout {

    /** The layers of [ids], placed by [edges] (from, to). */
    fun place(ids: List<String>, edges: List<Pair<String, String>>): Placement {
        val before = Layering.before(edges)
        val column = HashMap<String, Double>()
        val rows = Layering.layers(ids, edges).map { layer ->
            // A block goes under the middle of the blocks above that link to it; one with none
            // keeps its own place in the layer. Ties keep the order of ids.
            val sorted = layer.withIndex().sortedBy { (index, id) ->
                val above = before[id].orEmpty().mapNotNull { column[it] }
                // Only blocks in layers already sorted have a column, so links from the same or a
                // lower layer are ignored; for example, a block linked from columns 0 and 2 sorts
                // at 1.0.
                if (above.isEmpty()) index.toDouble() else above.average()
            }.map { it.value }
            // Columns are the sorted positions, not the keys, so the next layer is compared
            // against 0, 1, 2 and so on.
            sorted.forEachIndexed { index, id -> column[id] = index.toDouble() }
            sorted
        }
        return Layering.wrapped(rows)
    }
}
