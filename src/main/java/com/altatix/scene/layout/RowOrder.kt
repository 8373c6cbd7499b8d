/*
 * Sorts ids by rank before layering, so rank sets both the left-to-right order inside each layer
 * and the order in which the walk starts. Unranked ids sort last through Double.MAX_VALUE, and
 * among themselves they keep their given order because sortedBy is stable.
 */
package com.altatix.scene.layout

/**
 * Lays blocks out in layers from their links, each layer read in the order of [rank] (lowest
 * first), e.g. the order in which a board's parts are read. A block with no rank comes last.
 */
class RowOrder(private val rank: Map<String, Double>) {

    /** The layers of [ids], placed by [edges] (from, to) and ordered by rank. */
    fun place(ids: List<String>, edges: List<Pair<String, String>>): Placement {
        val ranked = ids.distinct().sortedBy { rank[it] ?: Double.MAX_VALUE }
        return Layering.wrapped(Layering.layers(ranked, edges))
    }
}
