/*
 * Checks that CallEvidence backs each diagram link with what the workspace index knows about calls
 * between the source lines that the linked blocks cite. The test writes a small Kotlin file, opens
 * it as a workspace and asks about four links: a call the code makes, the same call reversed, a
 * call it never makes, and a link to a block with no source. Each answer carries its link id, a
 * kind and a sentence that says why.
 */
package com.altatix.scene.evidence

import com.altatix.diagram.DiagramSource
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CallEvidenceTest {

    @Test
    fun `a call between the cited lines is confirmed, and one the index does not show is inferred`(@TempDir dir: Path) {
        Files.createDirectories(dir.resolve("src"))
        val code = listOf(
            "package shop", "", "fun order(id: Int) {", "    save(id)", "}", "",
            "fun save(id: Int) {", "    println(id)", "}", "", "fun audit() {", "    println(0)", "}",
        )
        Files.write(dir.resolve("src/Shop.kt"), code)
        val workspace = WorkspaceManager().apply { open(dir.toString()) }
        // Each block cites the lines of one function, from its fun line to its closing brace.
        fun block(id: String, from: Int, to: Int) = EvidenceBlock(id, id, DiagramSource("src/Shop.kt", from, to))
        val request = EvidenceRequest(
            blocks = listOf(block("order", 3, 5), block("save", 7, 9), block("audit", 11, 13), EvidenceBlock("web", "web", null)),
            links = listOf(
                EvidenceLink("c0", "order", "save"),
                EvidenceLink("c1", "save", "order"),
                EvidenceLink("c2", "order", "audit"),
                EvidenceLink("c3", "order", "web"),
            ),
        )

        val found = runBlocking { CallEvidence(workspace).check(request) }.associateBy { it.link }

        // c3 gets no answer, since web cites no source to look in.
        assertEquals(setOf("c0", "c1", "c2"), found.keys)
        assertEquals(EvidenceKind.CALL, found.getValue("c0").kind)
        assertEquals("order(id: Int) calls save(id: Int) at src/Shop.kt:4", found.getValue("c0").why)
        assertEquals(EvidenceKind.INFERRED, found.getValue("c1").kind)
        // A call found only in the other direction counts as inferred, and the sentence names the
        // real direction.
        assertEquals("the call runs the other way: order(id: Int) calls save(id: Int) at src/Shop.kt:4", found.getValue("c1").why)
        assertEquals(EvidenceKind.INFERRED, found.getValue("c2").kind)
        assertEquals("the index shows no call from order(id: Int) in order to audit() in audit", found.getValue("c2").why)
    }
}
