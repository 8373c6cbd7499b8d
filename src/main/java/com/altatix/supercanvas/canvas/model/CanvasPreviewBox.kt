package com.altatix.supercanvas.canvas.model

/**
 * One shape in a design's [CanvasSummary.preview] thumbnail — just enough to sketch the layout,
 * with no references into the canvas document.
 */
data class CanvasPreviewBox(
    /** The node's type id. */
    val type: String,
    /** Left edge, absolute on the canvas. */
    val x: Double,
    /** Top edge. Coordinates as for [x]. */
    val y: Double,
    val width: Double,
    val height: Double,
    /** The node's color, when it carries one. */
    val color: String? = null,
    /** The node's shape, when it carries one. */
    val shape: String? = null,
) {
    companion object {
        /** At most this many shapes per preview. */
        const val MOST = 300

        /**
         * The shapes to show on a card for [document]. A design past [MOST] shapes loses the smallest
         * ones. Containers sit before what they hold, so a nested shape draws on top of its section.
         */
        fun of(document: CanvasDocument): List<CanvasPreviewBox> {
            // associateBy keeps the last node for a repeated id, so a parent lookup resolves to
            // that one.
            val byId = document.nodes.associateBy { it.id }
            // The sort is stable, so shapes of equal area keep document order when the cut falls
            // among them. A design with at most MOST shapes keeps all of them.
            val kept = document.nodes.sortedByDescending { it.width * it.height }.take(MOST).toSet()
            // Filtering the original list, not the area-sorted one, keeps document order; the
            // stable sort below then only lifts containers ahead of the rest.
            return document.nodes
                .filter { it in kept }
                .sortedBy { if (it.type.holds) 0 else 1 }
                .map { node ->
                    val (x, y) = absolutePosition(byId, node)
                    CanvasPreviewBox(
                        type = node.type.id,
                        x = x,
                        y = y,
                        width = node.width,
                        height = node.height,
                        color = node.color,
                        shape = node.shape,
                    )
                }
        }

        /** The offset [node]'s top-left sits at in absolute canvas space, folding in every ancestor's
         * origin. A missing parent or a cycle in the parent chain ends the walk rather than looping. */
        private fun absolutePosition(
            byId: Map<String, CanvasNode>,
            node: CanvasNode,
        ): Pair<Double, Double> {
            // Positions are relative to the parent: x 10 under a parent at 100, itself under one
            // at 5, gives 115.
            var x = node.x
            var y = node.y
            var parent = node.parent?.let { byId[it] }
            val seen = HashSet<String>()
            // add fails on a repeated id, which ends the walk on a cycle.
            while (parent != null && seen.add(parent.id)) {
                x += parent.x
                y += parent.y
                parent = parent.parent?.let { byId[it] }
            }
            return x to y
        }
    }
}
