/*
 * Checks that ActivityDiagrams turns a function body from the SampleFolder workspace into an
 * activity diagram of kinded nodes and labelled edges. Each test opens the sample folder in a
 * fresh temp directory, finds a function in the index graph by the start of its label, and asks
 * the diagrams for that node's id. The two helpers then look a node up by title and gather each
 * node's outgoing edges as label-to-target pairs. One test follows a Kotlin loop with branches, a
 * throw and returns, and the other a Java switch with fall-through.
 */
package com.altatix.diagram.activity

import com.altatix.client.response.ActivityDiagram
import com.altatix.diagram.SampleFolder
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ActivityDiagramsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * single throws unless exactly one node has the title, so a missing or repeated statement
     * fails the test here.
     */
    private fun ActivityDiagram.node(title: String) = nodes.single { it.title == title }
    /**
     * A set, so edge order is ignored; a node with no outgoing edges gives an empty set, as the
     * throw node does below.
     */
    private fun ActivityDiagram.out(id: String) = edges.filter { it.from == id }.map { it.label to it.to }.toSet()

    @Test
    fun `a Kotlin body gives its branches and its loop, with their lines`() {
        val workspace = SampleFolder.open(dir)
        val diagrams = ActivityDiagrams(workspace)
        // startsWith picks the node whose label begins with "total"; single fails if the sample
        // has none or more than one.
        val total = workspace.index.graph().nodes.single { it.label.startsWith("total") }
        val d = diagrams.of(total.id)!!

        assertTrue(d.supported)
        assertEquals("kotlin", d.language)
        val loop = d.node("for (item in items)")
        assertEquals("loop" to 10, loop.kind to loop.line)
        val skip = d.node("if (item.id > limit)")
        val add = d.node("sum += find(item.id)?.id ?: 0")
        // The loop has two exits: "repeat" into the first branch of its body, and "done" to the
        // statement after the loop.
        assertEquals(setOf("repeat" to skip.id, "done" to d.node("if (sum > 100)").id), d.out(loop.id))
        // The continue and the end of the body both go back to the loop.
        assertEquals(setOf("yes" to loop.id, "no" to add.id), d.out(skip.id))
        // The add statement is the last in the body, so its only edge returns to the loop and is
        // marked as a back edge.
        assertEquals("back", d.edges.single { it.from == add.id }.kind)

        val tooMuch = d.node("if (sum > 100)")
        val thrown = d.nodes.single { it.kind == "throw" }
        val empty = d.node("if (sum == 0)")
        assertEquals(setOf("yes" to thrown.id, "no" to empty.id), d.out(tooMuch.id))
        // A throw ends the flow with no edges, unlike a return, which leads to "end".
        assertTrue(d.out(thrown.id).isEmpty())
        val returns = d.nodes.filter { it.kind == "return" }.map { it.text }
        assertEquals(listOf("return -1", "return sum"), returns)
        // Only the two returns reach "end"; the throw is not counted among them.
        assertEquals(2, d.edges.count { it.to == "end" })
        assertEquals("start", d.edges.first().from)

        // An id that names no function gives null rather than an exception.
        assertNull(diagrams.of("app/Shop.kt#Nothing.here:1"))
    }

    @Test
    fun `a Java switch falls through to the next case until a break`() {
        val workspace = SampleFolder.open(dir)
        val run = workspace.index.graph().nodes.single { it.label.startsWith("run") }
        val d = ActivityDiagrams(workspace).of(run.id)!!

        val switch = d.nodes.single { it.kind == "decision" }
        assertEquals("switch (shop.total(3))", switch.title)
        val none = d.node("print(\"none\")")
        val one = d.node("print(\"one\")")
        val many = d.node("print(\"many\")")
        // Each case edge is labelled with its case value, and the default case with "default".
        assertEquals(setOf("0" to none.id, "1" to one.id, "default" to many.id), d.out(switch.id))
        // The "none" case has no break, so it falls through into the "one" case by an unlabelled
        // edge.
        assertEquals(setOf("" to one.id), d.out(none.id))
        // The break leaves the switch: one and many both reach the end.
        assertEquals(setOf(one.id, many.id), d.edges.filter { it.to == "end" }.map { it.from }.toSet())
    }
}
