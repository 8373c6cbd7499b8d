/*
 * Builds a small git repository in a temporary folder, opens it with WorkspaceManager and checks
 * what is read from it. The checks cover the file tree and status snapshots, error statuses,
 * question-based board suggestions, the drawing agent's reading tools, search, the call graph and
 * the declaration outline. Every test starts from opened(), which writes the files and makes two
 * commits before it opens the folder, so contents and history are fixed before indexing. The
 * asserted line numbers count from the first line of each file's trimmed text.
 */
package com.altatix.workspace

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.compose.skill.DrawingTools
import com.altatix.supercanvas.subject.BoardSuggestions
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class WorkspaceTest {
    @TempDir
    lateinit var dir: File

    /**
     * Two Kotlin sources and one Java source in the same package; the tree at the top of the first
     * test lists the Java path before both Kotlin paths.
     */
    private val cart = "src/main/kotlin/shop/Cart.kt"
    private val checkout = "src/main/kotlin/shop/Checkout.kt"
    private val prices = "src/main/java/shop/PriceList.java"

    /**
     * Parent folders are created first, and each text is trimmed of its indent and given one
     * trailing newline, so Cart.kt has exactly 17 lines.
     */
    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent() + "\n")

    private fun git(vararg args: String) {
        // The name and email are passed with -c so commits work without any git configuration on
        // the machine.
        val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args)
            .directory(dir).redirectErrorStream(true).start()
        val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
        // stderr is merged into stdout, so a failing git command shows its output as the assertion
        // message.
        assertEquals(0, process.waitFor(), out)
    }

    /** A small shop: Kotlin and Java classes that call each other, a schema, a Terraform file, two commits. */
    private fun opened(): WorkspaceManager {
        write(cart, """
            package shop

            /** A cart; { in a comment */
            class Cart(private val prices: PriceList) : Basket(), Priced {
                private val items = mutableListOf<String>()

                fun add(item: String) {
                    items += item
                }

                fun computeTotal(): Int {
                    val note = "total { of the cart"
                    return items.sumOf { prices.priceOf(it) } + fee()
                }

                private fun fee(): Int = if (items.isEmpty()) 0 else 2
            }
        """)
        write(checkout, """
            package shop

            object Checkout {
                fun pay(cart: Cart): String {
                    // fee() is charged by the cart; compute the total there
                    val total = cart.computeTotal()
                    return "paid ${'$'}{total.toString()} {"
                }

                fun fee(): Int = 1
            }
        """)
        // The trailing comment names the cart and its total, giving search hits outside any
        // declaration.
        write(prices, """
            package shop;

            public class PriceList {
                private final java.util.Map<String, Integer> prices = new java.util.HashMap<>();

                public PriceList() {
                    prices.put("apple", 3);
                }

                public int priceOf(String item) {
                    return prices.getOrDefault(item, 0);
                }
            }
            // The cart computes its total from these prices.
        """)
        write("db/schema.sql", "CREATE TABLE orders (id INTEGER PRIMARY KEY, total INTEGER);")
        write("infra/main.tf", "resource \"aws_s3_bucket\" \"receipts\" {\n  bucket = \"receipts\"\n}")
        // Files under build/ and .cache/ are written but must not appear in the tree or be served.
        write("build/Generated.kt", "class Generated")
        write(".cache/Hidden.kt", "class Hidden")
        git("init", "-q")
        git("add", "-A")
        git("commit", "-q", "-m", "Start the shop")
        // README.md arrives only in the second commit, so the git log holds two distinct messages.
        write("README.md", "The shop takes payments.")
        git("add", "-A")
        git("commit", "-q", "-m", "Describe the shop")
        return WorkspaceManager().also { it.open(dir.path) }
    }

    private fun id(manager: WorkspaceManager, file: String, name: String) =
        manager.outline(file).first { it.name == name }.id

    @Test
    fun `open indexes the folder and status notices added and changed files`() {
        val manager = opened()
        val before = manager.status()
        // The root is reported as an absolute, normalized path.
        assertEquals(dir.toPath().toAbsolutePath().normalize().toString(), before.root)
        // The six indexed files are sorted by path, and the build and .cache files are left out.
        assertEquals(listOf("README.md", "db/schema.sql", "infra/main.tf", prices, cart, checkout), manager.tree().files)
        assertEquals(17, manager.lines(cart).size)
        // With nothing changed on disk, two status calls must compare equal, snapshot included.
        assertEquals(before, manager.status())

        // Appending a function changes the snapshot, and the outline is read again from the new
        // text without a fresh open.
        write(checkout, File(dir, checkout).readText() + "\nfun refund() = 0")
        val changed = manager.status()
        assertNotEquals(before.snapshot, changed.snapshot)
        assertTrue(manager.outline(checkout).any { it.name == "refund" })
        write("src/New.kt", "class New")
        assertNotEquals(changed.snapshot, manager.status().snapshot)
        // Six files from opening plus src/New.kt.
        assertEquals(7, manager.status().files)

        // A missing folder gives 404, a path to a file 400, and any read before open 409.
        assertEquals(404, assertThrows<WorkspaceException> { WorkspaceManager().open(File(dir, "none").path) }.status)
        assertEquals(400, assertThrows<WorkspaceException> { WorkspaceManager().open(File(dir, cart).path) }.status)
        assertEquals(409, assertThrows<WorkspaceException> { WorkspaceManager().lines(cart) }.status)
        // A path that leaves the root gives 400; an excluded build file gives 404, as if it were
        // absent.
        assertEquals(400, assertThrows<WorkspaceException> { manager.lines("../outside.kt") }.status)
        assertEquals(404, assertThrows<WorkspaceException> { manager.file("build/Generated.kt") }.status)
        // A manager that was never opened reports an empty root, a null snapshot and zero files.
        assertEquals(WorkspaceStatus("", null, 0), WorkspaceManager().status())
    }

    @Test
    fun `suggest reads the question against the index`() {
        val manager = opened()
        val asked = BoardSuggestions.of(manager.index, "How is the cart total computed?")
        // All four kinds are listed, but only the first three are suggested for a question about
        // the cart total.
        assertEquals(listOf(FrameKind.ACTIVITY, FrameKind.CLASSES, FrameKind.DATABASE, FrameKind.INFRASTRUCTURE), asked.kinds)
        assertEquals(listOf(FrameKind.ACTIVITY, FrameKind.CLASSES, FrameKind.DATABASE), asked.suggested)
        assertEquals("src/main/kotlin/shop", asked.folders.first())

        // A blank question names no folders and falls back to suggesting only ACTIVITY and
        // CLASSES.
        val blank = BoardSuggestions.of(manager.index, " ")
        assertEquals(emptyList<String>(), blank.folders)
        assertEquals(listOf(FrameKind.ACTIVITY, FrameKind.CLASSES), blank.suggested)
    }

    @Test
    fun `the drawing agent's reading tools answer from the folder`() = runBlocking {
        val manager = opened()
        // The last argument throws if called, so none of the reading tools exercised here may
        // reach for it.
        val kit = DrawingTools(manager, DatabaseManager(manager), manager::map, { error("no activity here") })
        val tools = (kit.base() + kit.extra()).associateBy { it.name }
        // Every call reuses the id c1 and parses its arguments from a JSON string, as a model's
        // tool call would arrive.
        suspend fun call(name: String, args: String): ToolResult =
            tools.getValue(name).call(ToolCall("c1", name, Json.mapper.readTree(args)))
        val total = id(manager, cart, "computeTotal")

        val search = call("search_code", """{"query": "computeTotal"}""")
        assertTrue(search.text.lines()[1].startsWith("$cart:11 · $total"), search.text)

        val references = call("find_references", """{"symbol_id": "$total"}""")
        assertTrue(references.text.contains("pay · ${id(manager, checkout, "pay")} · $checkout:6"), references.text)

        val read = call("read_code", """{"path": "$cart", "start_line": 11, "end_line": 14}""")
        assertTrue(read.text.contains("11:     fun computeTotal(): Int {\n") && read.text.contains("14:     }"), read.text)
        // Besides its text, read_code returns a citation output holding the file and the range
        // read.
        assertEquals(CodeLocation(cart, 11, 14, cart), read.outputs.first { it.kind == "citation" }.value)
        // An unknown path is refused with a status, not thrown.
        assertEquals(ToolStatus.REFUSED, call("read_code", """{"path": "src/Nope.kt"}""").status)

        val log = call("git_log", "{}")
        // Both commit messages are shown under the author name t, set by the git helper.
        assertTrue(log.text.contains("t: Describe the shop") && log.text.contains("t: Start the shop"), log.text)
        assertTrue(call("git_history", """{"path": "$cart", "start_line": 11, "end_line": 14}""").text.contains("Start the shop"))

        assertTrue(call("outline_file", """{"path": "$cart"}""").text.contains("11-14 · method · Cart.computeTotal"))
        assertTrue(call("find_symbol", """{"name": "priceOf"}""").text.contains("method PriceList.priceOf · $prices:10-12"))
        assertTrue(call("describe_class", """{"name": "Cart"}""").text.startsWith("class Cart(private val prices: PriceList) : Basket(), Priced\n"))
        assertTrue(call("list_files", """{"path": "db"}""").text.contains("db/schema.sql"))
        assertTrue(call("find_by_role", """{"role": "schema"}""").text.contains("db/schema.sql"))
        val map = call("describe_architecture", "{}").text
        assertTrue(map.contains("src/main/kotlin/shop · 2 files · Kotlin · source 2 · src/main/java/shop\n"), map)
        // When the map function gives null, describe_architecture refuses instead of failing.
        assertEquals(ToolStatus.REFUSED, DrawingTools(manager, DatabaseManager(manager), { null }, { error("") }).extra()
            .first { it.name == "describe_architecture" }.call(ToolCall("c2", "describe_architecture", Json.mapper.readTree("{}"))).status)
    }

    @Test
    fun `search gives the enclosing symbol, keeps to its limit and skips common words`() {
        val index = opened().index
        val hits = index.search("cart", 50).hits
        assertEquals(index.outline(cart).first { it.name == "computeTotal" }.id, hits.first { it.file == cart && it.line == 12 }.symbolId)
        assertNull(hits.first { it.file == cart && it.line == 3 }.symbolId)
        // Five or more lines mention total, but the limit of 3 caps the hits.
        assertEquals(3, index.search("total", 3).hits.size)
        // A query made only of common words finds nothing.
        assertEquals(emptyList<Any>(), index.search("how is the", 10).hits)
    }

    @Test
    fun `the call graph links the calls in function bodies to the nearest declarations`() {
        val manager = opened()
        val graph = manager.index.graph()
        // Labels carry parameter lists, as in pay(cart: Cart), so the text before the parenthesis
        // gives the bare name.
        val names = graph.nodes.associate { it.id to "${it.owner}.${it.label.substringBefore('(')}" }
        val edges = graph.edges.map { names[it.from] + " -> " + names[it.to] + " @" + it.line }.toSet()
        assertEquals(
            setOf(
                "Cart.computeTotal -> PriceList.priceOf @13",
                "Cart.computeTotal -> Cart.fee @13",
                "Checkout.pay -> Cart.computeTotal @6",
            ),
            edges,
        )
        val pay = graph.nodes.first { it.label.startsWith("pay(") }
        assertEquals("pay(cart: Cart)" to "method", pay.label to pay.kind)
        assertEquals(setOf("class"), graph.nodes.filter { it.label in setOf("Cart", "Checkout", "PriceList") }.map { it.kind }.toSet())
    }

    @Test
    fun `declarations are read by pattern with their kinds, lines and headers`() {
        val manager = opened()
        // A top-level class has an empty owner, hence ".Cart"; each member's lines run from its
        // header to its closing brace.
        val outline = manager.outline(cart).map { "${it.kind} ${it.owner}.${it.name} ${it.startLine}-${it.endLine}" }
        assertEquals(
            listOf(
                "class .Cart 4-17", "property Cart.items 5-5", "method Cart.add 7-9",
                "method Cart.computeTotal 11-14", "method Cart.fee 16-16",
            ),
            outline,
        )
        // The signature is the declaration header up to the body, keeping the private modifier.
        assertEquals("private fun fee(): Int", manager.outline(cart).last().signature)
        // In Java, the constructor and the method are callable, while the class and the field are
        // not.
        val java = manager.outline(prices).map { "${it.kind} ${it.name} ${it.startLine}-${it.endLine} ${it.callable}" }
        assertEquals(
            listOf("class PriceList 3-13 false", "field prices 4-4 false", "constructor PriceList 6-8 true", "method priceOf 10-12 true"),
            java,
        )
        // Each source file maps to the kind of its top-level declaration, so Checkout.kt gives
        // object.
        assertEquals(mapOf(cart to "class", checkout to "object", prices to "class"), manager.index.fileKinds())
        val info = manager.classInfo(id(manager, cart, "Cart"))!!
        // Class info lists the class's members in source order.
        assertEquals(listOf("items", "add", "computeTotal", "fee"), info.members.map { it.name })
        // A method's id gives no class info.
        assertNull(manager.classInfo(id(manager, cart, "add")))
    }
}
