package com.altatix.supercanvas.scene

import com.altatix.supercanvas.canvas.model.CanvasNode

/** Orders nodes by their index in [order]. */
class `CanvasScenes$read$$inlined$sortedBy$1`<T>(
    private val order: Map<String, Int>,
) : Comparator<T> {
    /**
     * getValue throws if either node id is missing from order, and the casts throw for
     * non-CanvasNode items.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(order.getValue((a as CanvasNode).id), order.getValue((b as CanvasNode).id))
}
