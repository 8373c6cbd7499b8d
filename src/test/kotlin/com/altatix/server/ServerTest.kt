/*
 * Runs the real server on a free local port and drives its stored jobs over HTTP in a fixed order,
 * since each test builds on what the one before left behind. The order is: no folder open, then a
 * folder opened and boards made, then chats, watches and scenes. One Program and one embedded
 * server serve the whole class; they start before the first test and stop after the last. call
 * sends a request and returns the status and body, and json also checks the status and parses the
 * body.
 */
package com.altatix.server

import com.altatix.ai.AiSettings
import com.altatix.client.Json
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import tools.jackson.databind.JsonNode

/** The stored jobs through the server, as the start joins it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ServerTest {
    /**
     * Data lives under this temp directory, which every test in the class shares.
     */
    private val temp: Path = Files.createTempDirectory("server")
    private lateinit var program: Program
    private lateinit var server: io.ktor.server.engine.EmbeddedServer<*, *>
    /**
     * Binding port 0 gives a free port, and the socket is closed straight away so the server can
     * take that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val http = HttpClient.newHttpClient()

    @BeforeAll
    fun start() {
        // All three AI settings are null, so the server runs with AI off.
        program = Program(Settings(port, temp.resolve("data"), AiSettings(null, null, null)))
        // wait = false returns once the server has started, so the tests can run on this thread.
        server = serve(program, port).start(wait = false)
    }

    @AfterAll
    fun stop() {
        // A grace period and a timeout in milliseconds let open requests finish before the program
        // closes.
        server.stop(100, 1000)
        program.close()
    }

    private fun call(method: String, path: String, body: Any? = null): Pair<Int, String> {
        // A String body is sent as it is, so malformed JSON can be posted; any other object is
        // written as JSON, and with no body the request is empty.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it as? String ?: Json.write(it)) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    /**
     * A plain GET, used where the body must be read as bytes, lines or a stream instead of a
     * string.
     */
    private fun get(path: String) = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build()

    private fun json(method: String, path: String, body: Any? = null, status: Int = 200): JsonNode {
        val (code, text) = call(method, path, body)
        // The response text is the failure message, so a wrong status shows what the server said.
        assertEquals(status, code, text)
        // Bodies such as a 204's are blank and would not parse, so they read as {}.
        return Json.mapper.readTree(text.ifBlank { "{}" })
    }

    @Test
    @Order(1)
    fun `with no folder open the stored jobs answer 409`() {
        // Every stored job answers 409 until a workspace is open.
        assertEquals("Open a folder first.", json("GET", "/api/supercanvas/boards", status = 409)["message"].asString())
        json("POST", "/api/supercanvas/chats", mapOf("title" to "A chat"), 409)
        json("GET", "/api/supercanvas/pages", status = 409)
        // Unreadable JSON gives 400, not 409.
        assertEquals(400, call("POST", "/api/workspace/open", "{not json").first)
    }

    @Test
    @Order(2)
    fun `boards are made from a template, listed, saved against their version, given pictures and deleted`() {
        val folder = Files.createDirectories(temp.resolve("code"))
        Files.writeString(folder.resolve("App.kt"), "class App {\n    fun run() = Unit\n}\n")
        // The open answers with the root it opened.
        assertEquals(folder.toString(), json("POST", "/api/workspace/open", mapOf("root" to folder.toString()))["root"].asString())

        val layouts = json("GET", "/api/supercanvas/layouts").values().map { it["id"].asString() }
        assertTrue("architecture" in layouts, layouts.toString())

        val templates = json("GET", "/api/supercanvas/templates").values().map { it["id"].asString() }
        assertTrue("blank" in templates && templates.size > 1, templates.toString())
        // The second template, which the size check makes sure exists, gives a board whose
        // document already has nodes.
        val board = json("POST", "/api/supercanvas/boards", mapOf("template" to templates[1]))
        val id = board["id"].asString()
        assertTrue(board.path("document").path("nodes").size() > 0)
        // Only one board exists, the one this test made.
        assertEquals(listOf(id), json("GET", "/api/supercanvas/boards").values().map { it["id"].asString() })

        // A save names the version it was based on; when it succeeds, the version goes from 1 to
        // 2.
        val saved = json("PUT", "/api/supercanvas/boards/$id", mapOf("version" to 1, "title" to "Renamed"))
        assertEquals(2, saved["version"].asInt())
        // Saving against version 1 again is stale now that the board is at 2, so it is refused
        // with 409.
        json("PUT", "/api/supercanvas/boards/$id", mapOf("version" to 1, "title" to "Stale"), 409)
        // The stale save changed nothing.
        assertEquals("Renamed", json("GET", "/api/supercanvas/boards/$id")["title"].asString())

        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        // The media type is sent in capitals, and the server serves the asset with it in lower
        // case.
        val upload = mapOf("name" to "p.png", "mediaType" to "image/PNG", "data" to Base64.getEncoder().encodeToString(png))
        // The upload answers with the URL the asset is served from.
        val url = json("POST", "/api/supercanvas/boards/$id/assets", upload)["url"].asString()
        val fetched = http.send(get(url), HttpResponse.BodyHandlers.ofByteArray())
        assertEquals("image/png", fetched.headers().firstValue("Content-Type").get())
        assertTrue(png.contentEquals(fetched.body()))
        // Only images are taken: text/plain gives 415, data that is not base64 gives 400, and
        // empty data gives 413.
        json("POST", "/api/supercanvas/boards/$id/assets", upload + ("mediaType" to "text/plain"), 415)
        json("POST", "/api/supercanvas/boards/$id/assets", upload + ("data" to "not base64!"), 400)
        json("POST", "/api/supercanvas/boards/$id/assets", upload + ("data" to ""), 413)

        assertEquals(204, call("DELETE", "/api/supercanvas/boards/$id").first)
        // After the delete, the board is gone.
        json("GET", "/api/supercanvas/boards/$id", status = 404)
    }

    @Test
    @Order(3)
    fun `chats are made, saved against their version, turned into boards and watched`() {
        val chat = json("POST", "/api/supercanvas/chats", mapOf("title" to "How does it run"))
        val id = chat["id"].asString()
        val entries = listOf(mapOf("id" to 1, "kind" to "you", "text" to "How does it run?"))
        // Chats are versioned like boards: saving from 1 gives 2, and saving from 1 again is a
        // conflict.
        assertEquals(2, json("PUT", "/api/supercanvas/chats/$id", mapOf("version" to 1, "entries" to entries))["version"].asInt())
        json("PUT", "/api/supercanvas/chats/$id", mapOf("version" to 1, "entries" to entries), 409)

        val png = Base64.getEncoder().encodeToString(byteArrayOf(-119, 80, 78, 71))
        // A blank name is replaced by "picture".
        val picture = json("POST", "/api/supercanvas/chats/$id/pictures", mapOf("name" to "", "mediaType" to "image/png", "data" to png))
        assertEquals("picture", picture["name"].asString())
        val asset = picture["asset"].asString()
        // A chat's picture shows once a board made from the chat takes it in.
        assertEquals(404, call("GET", "/api/supercanvas/assets/$asset").first)

        // A sticky node and an image node; the image uses the id of the chat's picture, which is
        // what makes that asset show.
        val document = mapOf("nodes" to listOf(mapOf("id" to "a", "type" to "sticky", "x" to 0, "y" to 0, "width" to 100, "height" to 80, "text" to "Runs"),
            mapOf("id" to "p", "type" to "image", "x" to 0, "y" to 100, "width" to 100, "height" to 80, "asset" to asset)))
        val made = json("POST", "/api/supercanvas/chats/$id/board", mapOf("title" to "Run", "document" to document))
        // Making the board moves the chat to version 3.
        assertEquals(3, made["version"].asInt())
        assertEquals(200, call("GET", "/api/supercanvas/assets/$asset").first)
        assertEquals(listOf("Run"), json("GET", "/api/supercanvas/boards").values().map { it["title"].asString() })
        // The chat list holds this chat first.
        assertEquals(id, json("GET", "/api/supercanvas/chats")[0]["id"].asString())

        val watched = http.send(
            get("/api/supercanvas/chats/$id/watch"),
            HttpResponse.BodyHandlers.ofLines(),
        )
        assertEquals(200, watched.statusCode())
        // The watch sends its first line at once: the chat as it stands, at version 3.
        val first = watched.body().findFirst().get()
        assertEquals(3, Json.mapper.readTree(first)["version"].asInt())
        // Watching an unknown chat gives 404.
        json("GET", "/api/supercanvas/chats/missing/watch", status = 404)
    }

    @Test
    @Order(4)
    fun `a watch ends when its reader goes away, so a deleted chat is gone`() {
        val id = json("POST", "/api/supercanvas/chats", mapOf("title" to "Gone"))["id"].asString()
        // Reads one byte of the watch stream and then closes it, so the server sees its reader go
        // away.
        http.send(get("/api/supercanvas/chats/$id/watch"), HttpResponse.BodyHandlers.ofInputStream()).body().use { it.read() }
        assertEquals(204, call("DELETE", "/api/supercanvas/chats/$id").first)
        // Polls the chat up to 50 times, 200 ms apart, until it answers 404, before the final
        // check.
        repeat(50) { if (call("GET", "/api/supercanvas/chats/$id").first != 404) Thread.sleep(200) }
        json("GET", "/api/supercanvas/chats/$id", status = 404)
        // A run on the deleted chat is refused with 404.
        json("POST", "/api/supercanvas/chats/$id/run", mapOf("question" to "How?", "agent" to "board"), 404)
    }

    @Test
    @Order(5)
    fun `the board list's watch sees a newly kept scene, and not the same scene played again`() {
        val seen = CopyOnWriteArrayList<String>()
        // A daemon thread reads the board list's watch line by line into seen; runCatching keeps
        // the stream's end from failing the test.
        thread(isDaemon = true) { runCatching { http.send(get("/api/supercanvas/boards/watch"), HttpResponse.BodyHandlers.ofLines()).body().forEach(seen::add) } }
        // The board request streams its events as lines, and the last line holds the finished
        // board.
        val events = call("POST", "/api/supercanvas/board", mapOf("question" to "How does App run?", "kinds" to listOf("classes"), "useAi" to false))
        // The scene to keep is that board, shown with its classes frame.
        val scene = mapOf("board" to Json.mapper.readTree(events.second.trim().lines().last())["board"], "frame" to "classes")
        // Waits up to five seconds for the watch's first line.
        repeat(100) { if (seen.isEmpty()) Thread.sleep(50) }
        // The same scene is posted twice, with a pause each time so the watch can report.
        repeat(2) {
            json("POST", "/api/supercanvas/scene", scene)
            Thread.sleep(1_500)
        }
        // distinct drops repeated lines; only two different lines arrive, one before the first
        // post and one after it, so posting the same scene again adds none.
        assertEquals(listOf("0", "1"), seen.distinct())
    }
}
