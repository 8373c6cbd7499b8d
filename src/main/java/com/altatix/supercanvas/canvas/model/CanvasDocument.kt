/*
 * Holds a board's nodes, edges and optional story, and check() validates it by throwing
 * IllegalArgumentException at the first broken rule. It runs three passes in order. The first
 * builds an id map while checking each node. The second uses that map to resolve parents and catch
 * cycles. The third checks edge ids and endpoints against the same map.
 */
package com.altatix.supercanvas.canvas.model

import kotlin.math.abs

data class CanvasDocument(
    val nodes: List<CanvasNode> = emptyList(),
    val edges: List<CanvasEdge> = emptyList(),
    val story: BoardStory? = null,
) {
    /**
     * Checks the board the way a compiler would: every reference resolves, ids are unique, and the
     * tree is a tree.
     */
    fun check() {
        require(nodes.size <= MAX_NODES && edges.size <= MAX_EDGES) {
            "A board holds up to $MAX_NODES elements and $MAX_EDGES connectors."
        }

        val byId = HashMap<String, CanvasNode>()
        for (node in nodes) {
            require(node.id.isNotBlank() && node.id.length <= 80) {
                "Every element needs an id of up to 80 characters."
            }
            // HashMap.put returns the value it replaced, so a non-null result means the id was
            // already taken.
            require(byId.put(node.id, node) == null) { "Two elements share the id ${node.id}." }

            // abs(it) <= Double.MAX_VALUE is false for NaN and both infinities, so only finite
            // coordinates and sizes pass.
            val sized = node.width > 0.0 && node.height > 0.0 &&
                listOf(node.x, node.y, node.width, node.height).all { abs(it) <= Double.MAX_VALUE }
            require(sized) { "Element ${node.id} has no size or position." }

            require(node.origin != CanvasOrigin.SOURCE || node.source != null) {
                "Element ${node.id} is from source but cites none."
            }

            require(node.type !in PATHS || !node.path.isNullOrBlank()) {
                "Element ${node.id} is a ${node.type.id} without a path."
            }
        }

        // This pass needs the complete map from the first pass, because a parent may come later in
        // the list than its child.
        for (node in nodes) {
            node.parent ?: continue
            val parent = byId[node.parent]
            require(parent?.type?.holds == true) {
                "Element ${node.id} sits in ${node.parent}, which is not a section or a device on " +
                    "this board."
            }
            // Walking the parents of a node that lives under itself would never end.
            val seen = HashSet<String>()
            var cursor: String? = node.id
            while (cursor != null) {
                // If A sits in B and B sits in A, the walk from A visits A, then B, then A again
                // and fails.
                require(seen.add(cursor)) { "Section $cursor contains itself." }
                cursor = byId[cursor]?.parent
            }
        }

        val edgeIds = HashSet<String>()
        for (edge in edges) {
            require(edge.id.isNotBlank() && edgeIds.add(edge.id)) {
                "Two connectors share the id ${edge.id}."
            }
            require(byId.containsKey(edge.from) && byId.containsKey(edge.to)) {
                "Connector ${edge.id} joins an element that is not on this board."
            }
        }
    }

    companion object {
        const val MAX_NODES = 5000
        const val MAX_EDGES = 10000
        /**
         * These node types must carry a non-blank path.
         */
        private val PATHS = setOf(CanvasNodeType.FOLDER, CanvasNodeType.FILE)
    }
}
