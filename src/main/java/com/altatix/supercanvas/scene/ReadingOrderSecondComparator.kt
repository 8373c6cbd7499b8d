package com.altatix.supercanvas.scene

import com.altatix.supercanvas.canvas.model.CanvasNode

/** Orders nodes by the second component of their absolute position. */
class `CanvasScenes$readingOrder$$inlined$sortedBy$1`<T>(
    private val at: Map<String, Pair<Double, Double>>,
) : Comparator<T> {
    /**
     * Ascending by second component; equal values return 0, leaving tie order to the sort.
     * Positions are recomputed on every comparison.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            CanvasScenes.`readingOrder$absolute`(at, a as CanvasNode).second,
            CanvasScenes.`readingOrder$absolute`(at, b as CanvasNode).second,
        )
}
