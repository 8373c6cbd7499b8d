package com.altatix.supercanvas.scene

import com.altatix.supercanvas.canvas.model.CanvasNode

/** Orders nodes by the first component of their absolute position. */
class `CanvasScenes$readingOrder$lambda$1$$inlined$sortedBy$1`<T>(
    private val at: Map<String, Pair<Double, Double>>,
) : Comparator<T> {
    /**
     * Ascending by first component; ties return 0. Each comparison recomputes both absolute
     * positions, and non-CanvasNode items fail the cast.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            CanvasScenes.`readingOrder$absolute`(at, a as CanvasNode).first,
            CanvasScenes.`readingOrder$absolute`(at, b as CanvasNode).first,
        )
}
