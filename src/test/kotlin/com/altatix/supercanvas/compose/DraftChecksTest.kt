/*
 * Checks DraftCheck and EditCheck directly, with no model involved. Each check is built from the
 * set of project files and a function that returns a file's line count, or null when the file
 * cannot be read. problems returns readable reasons. Most asserts look for each expected reason as
 * a substring, so a reason may add text after the quoted part; order is fixed only where an exact
 * list is compared.
 */
package com.altatix.supercanvas.compose

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DraftChecksTest {
    /**
     * a.kt has 20 lines, b.kt is a project file that reads as null, and any other path is outside
     * the project.
     */
    private val check = DraftCheck(setOf("a.kt", "b.kt"), { if (it == "a.kt") 20 else null })

    private fun part(id: String, kind: String = "component", source: DraftSource? = DraftSource("a.kt", 1, 5)) =
        DraftElement(id, kind, "Part $id", source = source)

    @Test
    fun `a draft that cannot be drawn is refused with each reason`() = runBlocking {
        val good = BoardDraft(
            layout = "architecture", title = "T", summary = "S",
            elements = listOf(part("e1"), part("e2", source = DraftSource("a.kt", 6, 20))),
            connections = listOf(DraftConnection("e1", "e2", claim = "call")),
        )
        assertEquals(emptyList<String>(), check.problems(good))

        val bad = BoardDraft(
            layout = "mind_map", title = "", summary = "S",
            sections = listOf(DraftSection("s1", "A", "s2"), DraftSection("s2", "B", "s1")),
            elements = listOf(
                part("e1", source = DraftSource("c.kt", 1)),
                part("e2", source = DraftSource("a.kt", 10, 30)),
                part("e3", source = DraftSource("b.kt", 1)),
                part("e4", source = null),
                part("e4", kind = "shape"),
            ),
            connections = listOf(DraftConnection("e1", "e9"), DraftConnection("e2", "e2", claim = "uses")),
        )
        // The reasons are joined into one string so each expected one can be found with in,
        // whatever its position.
        val problems = check.problems(bad).joinToString("\n")
        listOf(
            "Give the board a title.",
            "Section s1 is inside itself.",
            "c.kt is not a file of this project",
            "a.kt has lines 1–20; 10–30 is not within them.",
            "b.kt could not be read.",
            "Part e4 (Part e4) is a component and must cite its lines",
            "Part ids must be distinct and not blank: e4.",
            "Part e4 is a shape",
            "A mind map has exactly one topic in the middle.",
            "Connection e1 → e9 joins a part that is not on the board.",
            "Connection e2 → e2 joins a part to itself.",
            "Connection e2 → e2 claims \"uses\"",
        ).forEach { assertTrue(it in problems, "missing: $it\nin:\n$problems") }
        // An idea cites nothing; a chosen layout must be kept; lanes need their section and order.
        assertEquals(emptyList<String>(), check.problems(good.copy(elements = listOf(part("e1", source = null), part("e2", source = null)), connections = emptyList(), subject = "idea")))
        // The third argument fixes the layout to SWIMLANE, so a draft that is otherwise valid but
        // drawn as architecture gets exactly this one reason.
        val chosen = DraftCheck(setOf("a.kt"), { 20 }, BoardLayout.SWIMLANE)
        assertEquals(
            listOf("The reader chose the swimlane layout; draw it as that."),
            chosen.problems(good.copy(elements = listOf(part("e1")), connections = emptyList())),
        )
        // A swimlane step needs a section and an order; part gives neither, so this is the only
        // problem.
        assertEquals(
            listOf("In a swimlane, step e1 (Part e1) needs its lane (section) and its order."),
            chosen.problems(good.copy(layout = "swimlane", elements = listOf(part("e1", kind = "step")), connections = emptyList())),
        )
    }

    @Test
    fun `an edit that cannot be applied is refused`() = runBlocking {
        // Edits are checked against a board with section s1 and parts e1 and e2, all citing a.kt.
        val board = BoardSnapshot(listOf(DraftSection("s1", "A")), listOf(part("e1"), part("e2")))
        val edits = EditCheck(board, DraftCheck(setOf("a.kt"), { 20 }, most = Int.MAX_VALUE))

        // An answer alone, and a part added and joined to one on the board, may be applied.
        assertEquals(emptyList<String>(), edits.problems(BoardEdit(answer = "It calls e2 at a.kt:3.")))
        val added = BoardEdit(
            summary = "Added e3",
            add = BoardDraft(elements = listOf(part("e3")), connections = listOf(DraftConnection("e1", "e3"))),
        )
        // e1 is on the board and e3 is new, so a connection between them is accepted.
        assertEquals(emptyList<String>(), edits.problems(added))

        // Each field carries a fault: no summary, e1 and s1 added again, e9 updated though absent,
        // e1 moved to a missing s7, e8 removed though absent, e5 joined to e2, which is being
        // removed, and e5 citing z.kt. A source reason for an added part is prefixed with that
        // part's id and label.
        val problems = edits.problems(
            BoardEdit(
                add = BoardDraft(
                    sections = listOf(DraftSection("s1", "Again")),
                    elements = listOf(part("e1"), part("e5", source = DraftSource("z.kt", 1))),
                    connections = listOf(DraftConnection("e5", "e2")),
                ),
                update = listOf(DraftUpdate("e9"), DraftUpdate("e1", section = "s7")),
                remove = listOf("e2", "e8"),
            ),
        )
        listOf(
            "Say in one line what changed.",
            "Part e1 is already on the board; give what you add a new id.",
            "Section s1 is already on the board; give what you add a new id.",
            "Part e9 is not on the board, so it cannot be updated.",
            "Part e1 moves to s7, which is not a section.",
            "e8 is not on the board, so it cannot be removed.",
            "Connection e5 → e2 joins a part you remove.",
            "Part e5 (Part e5): z.kt is not a file of this project",
        ).forEach { expected -> assertTrue(problems.any { expected in it }, "missing: $expected\nin: $problems") }
        // An empty edit gives exactly these two reasons, in this order.
        assertEquals(
            listOf("Say in one line what changed.", "Change something: add, update or remove; or, when the reader asked a question, answer it in answer."),
            edits.problems(BoardEdit()),
        )
    }
}
