/*
 * Computes layers in three passes. It builds a deduplicated list of next blocks over the given
 * ids, walks it depth-first with an explicit stack and drops links that close loops, then gives
 * each block the depth one past its deepest kept parent. GridLayout and RowOrder both call layers
 * and wrapped, and GridLayout also uses before for ordering.
 */
package com.altatix.scene.layout

/**
 * Layers from links: a block sits one layer below the lowest block that links to it, and a
 * block nothing links to sits on top. Links that close a loop are left out, so a loop still
 * gives layers.
 */
internal object Layering {

    /** The most blocks one layer holds; a wider layer is wrapped into several. */
    const val WIDTH = 4

    /**
     * The layers of [ids], each in the order of [ids]. Loops are broken where a walk that takes
     * blocks in that order first comes back to a block it is still inside.
     */
    fun layers(ids: List<String>, edges: List<Pair<String, String>>): List<List<String>> {
        val order = ids.distinct()
        val next = LinkedHashMap<String, MutableList<String>>()
        // Every id in order becomes a key, so the getValue calls in the walk never miss.
        order.forEach { next[it] = mutableListOf() }
        // Links to a block not placed, and a block's links to itself, carry no layer.
        for ((from, to) in edges) {
            val out = next[from] ?: continue
            // to !in out also collapses repeated links into one.
            if (to in next && to != from && to !in out) out.add(to)
        }

        // A walk without recursion: long chains would overflow the call stack.
        val inside = HashSet<String>()
        val done = HashSet<String>()
        val finished = ArrayList<String>()
        val kept = HashMap<String, MutableList<String>>()
        for (root in order) {
            if (root in done) continue
            val stack = ArrayDeque<Pair<String, Iterator<String>>>()
            stack.addLast(root to next.getValue(root).iterator())
            inside.add(root)
            while (stack.isNotEmpty()) {
                val (at, rest) = stack.last()
                if (!rest.hasNext()) {
                    stack.removeLast()
                    inside.remove(at)
                    done.add(at)
                    finished.add(at)
                    continue
                }
                val to = rest.next()
                // A link back to a block still being walked closes a loop and is left out.
                if (to in inside) continue
                // Links to a block that is already done are kept too; only links back to blocks
                // still on the stack are dropped.
                kept.getOrPut(to) { mutableListOf() }.add(at)
                if (to !in done) {
                    inside.add(to)
                    stack.addLast(to to next.getValue(to).iterator())
                }
            }
        }

        // Reversed finishing order puts every block after the blocks that link to it.
        val layer = HashMap<String, Int>()
        for (id in finished.asReversed()) {
            // Every kept parent already has its layer at this point; for example, kept links a→b,
            // b→c and a→c give a 0, b 1 and c 2.
            layer[id] = kept[id].orEmpty().maxOfOrNull { layer.getValue(it) + 1 } ?: 0
        }
        // With no ids the maximum is null, and -1 + 1 gives zero layers, so the result is an empty
        // list.
        val count = (layer.values.maxOrNull() ?: -1) + 1
        return (0 until count).map { depth -> order.filter { layer.getValue(it) == depth } }
    }

    /** The blocks that link to each block, as [layers] kept them. */
    fun before(edges: List<Pair<String, String>>): Map<String, List<String>> =
        edges.filter { it.first != it.second }.groupBy({ it.second }, { it.first })

    /** Layers wider than [WIDTH] split into rows of at most [WIDTH], in order. */
    fun wrapped(layers: List<List<String>>): Placement = Placement(layers.flatMap { it.chunked(WIDTH) })
}
