/*
 * Checks the two layouts that sort blocks into rows: GridLayout ranks blocks by their links, and
 * RowOrder by ranks given to it.
 */
package com.altatix.scene

import com.altatix.scene.layout.GridLayout
import com.altatix.scene.layout.RowOrder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LayoutTest {

    @Test
    fun `the grid layers blocks by their links, breaks loops, sits blocks under their sources and wraps wide layers`() {
        // The a-b-c-a cycle is broken so that a stays first; b and d both follow a, and c follows
        // b.
        val looped = GridLayout.place(listOf("a", "b", "c", "d"), listOf("a" to "b", "b" to "c", "c" to "a", "a" to "d"))
        assertEquals(listOf(listOf("a"), listOf("b", "d"), listOf("c")), looped.layers)

        val crossed = GridLayout.place(listOf("p", "r", "q", "s"), listOf("r" to "q", "p" to "s"))
        // Each target sits under its source, s under p and q under r, so the second row reads s, q
        // even though the input lists q first.
        assertEquals(listOf(listOf("p", "r"), listOf("s", "q")), crossed.layers)

        val wide = GridLayout.place((1..6).map { "n$it" }, emptyList())
        // With no links all six blocks share one layer, which wraps after four.
        assertEquals(listOf(listOf("n1", "n2", "n3", "n4"), listOf("n5", "n6")), wide.layers)
    }

    @Test
    fun `a row order reads each layer by rank, unranked blocks last`() {
        val order = RowOrder(mapOf("y" to 0.0, "z" to 1.0, "x" to 2.0))
        // w has no rank, so it comes last, after y, z and x in rank order.
        assertEquals(listOf(listOf("y", "z", "x", "w")), order.place(listOf("w", "x", "y", "z"), emptyList()).layers)
        // The link puts x in a second layer below y, even though x has the highest rank.
        assertEquals(listOf(listOf("y", "z"), listOf("x")), order.place(listOf("x", "y", "z"), listOf("y" to "x")).layers)
    }
}
