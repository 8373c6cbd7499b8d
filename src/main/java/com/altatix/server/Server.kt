/*
 * Starts the HTTP server and maps each /api route onto one call to a manager from Program. Each
 * handler runs through answer, which writes the result as JSON or an empty 204, or writes an error
 * body through guarded. Streaming routes write newline-delimited JSON through stream instead, and
 * watch routes wrap their flows in resent so that a reader who has left is noticed. body reads the
 * request JSON and checks its size before parsing, and its 413 and 400 failures reach the client
 * through the same guarded path.
 */
package com.altatix.server

import com.altatix.client.Json
import com.altatix.scene.SceneException
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.canvas.CanvasManager
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasSave
import com.altatix.supercanvas.chat.BoardChats
import com.altatix.supercanvas.chat.model.ChatBoard
import com.altatix.supercanvas.chat.model.ChatCreate
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatSave
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.ReviseRequest
import com.altatix.supercanvas.intent.IntentRequest
import com.altatix.supercanvas.page.Pages
import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.page.model.PageSave
import com.altatix.supercanvas.scene.BoardSceneRequest
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.supercanvas.scene.SceneBoardRequest
import com.altatix.workspace.WorkspaceException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.readBuffer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.io.readByteArray
import tools.jackson.core.JacksonException

/** Starts the program on the port its settings name and serves it until it is stopped. */
fun main() {
    val settings = Settings.fromEnv()
    val program = Program(settings)
    // The hook closes the program when the JVM shuts down, since start(wait = true) blocks this
    // thread until then.
    Runtime.getRuntime().addShutdownHook(Thread { program.close() })
    serve(program, settings.port).start(wait = true)
}

/** The HTTP server over [program], on localhost at [port]. */
fun serve(program: Program, port: Int) = embeddedServer(CIO, port = port, host = "127.0.0.1") { routes(program) }

/** The body of a folder's opening. */
data class FolderOpen(val root: String)

/** A question on its own. */
data class Question(val question: String = "")

/** One route a job, under /api. */
fun Application.routes(program: Program) = routing {
    val workspace = program.workspace
    val manager = program.supercanvas
    val canvases = program.canvases
    val chats = program.chats
    val pages = program.pages
    val jobs = program.jobs
    route("/api/workspace") {
        post("/open") { call.answer { workspace.open(call.body<FolderOpen>().root) } }
        get("/status") { call.answer { workspace.status() } }
    }
    route("/api/supercanvas") {
        post("/intent") { call.answer { manager.understand(call.body<IntentRequest>()) } }
        get("/layouts") { call.answer { manager.layouts() } }
        post("/suggest") { call.answer { manager.suggest(call.body<Question>().question) } }
        // Streaming routes still go through answer. stream responds itself, so answer adds nothing
        // after it, and a failure while reading the body is still answered with its status.
        post("/board") { call.answer { call.stream(manager.stream(call.body<BoardRequest>())) } }
        post("/scene") { call.answer { call.body<BoardSceneRequest>().let { canvases.generated { manager.scene(it) } } } }
        post("/compose") { call.answer { call.stream(manager.compose(call.body<ComposeRequest>(), null)) } }
        post("/revise") { call.answer { call.stream(manager.revise(call.body<ReviseRequest>())) } }

        get("/templates") { call.answer { canvases.templates() } }
        get("/boards") { call.answer { canvases.list() } }
        post("/boards") { call.answer { canvases.create(call.body<CanvasCreate>()) } }
        get("/boards/watch") { call.answer { call.stream(canvases.changes.resent()) } }
        get("/boards/{id}") { call.answer { canvases.open(call.id) } }
        // Board saves are capped at SAVE_LIMIT bytes and uploads at UPLOAD_LIMIT; bodies read with
        // no limit have no cap.
        put("/boards/{id}") { call.answer { canvases.save(call.id, call.body<CanvasSave>(CanvasManager.SAVE_LIMIT)) } }
        delete("/boards/{id}") { call.answer { canvases.delete(call.id) } }
        post("/boards/{id}/assets") {
            call.answer { canvases.addAsset(call.id, call.body<CanvasAssetUpload>(CanvasManager.UPLOAD_LIMIT)) }
        }
        get("/assets/{id}") {
            call.answer {
                val asset = canvases.asset(call.id)
                // respondBytes answers the call itself, so answer finds a status already set and
                // writes no JSON.
                call.respondBytes(asset.bytes, ContentType.parse(asset.mediaType))
            }
        }
        post("/canvas/scene") { call.answer { canvases.scene(call.body<CanvasSceneRequest>()) } }
        post("/canvas/board") { call.answer { canvases.fromScene(call.body<SceneBoardRequest>()) } }

        get("/pages") { call.answer { pages.list() } }
        get("/pages/{id}") { call.answer { pages.open(call.id) } }
        put("/pages/{id}") { call.answer { pages.save(call.id, call.body<PageSave>(Pages.SAVE_LIMIT.toLong())) } }
        post("/pages/{id}/undo") {
            // A missing or non-numeric version is passed on as -1.
            call.answer { pages.undo(call.id, call.request.queryParameters["version"]?.toLongOrNull() ?: -1) }
        }
        delete("/pages/{id}") { call.answer { pages.delete(call.id) } }
        post("/pages/{id}/change") { call.answer { call.stream(pages.change(call.id, call.body<PageChange>())) } }

        get("/chats") { call.answer { chats.list() } }
        post("/chats") { call.answer { chats.create(call.body<ChatCreate>()) } }
        get("/chats/{id}") { call.answer { chats.open(call.id) } }
        put("/chats/{id}") { call.answer { chats.save(call.id, call.body<ChatSave>(BoardChats.SAVE_LIMIT.toLong())) } }
        delete("/chats/{id}") { call.answer { jobs.delete(call.id) } }
        post("/chats/{id}/pictures") {
            call.answer { chats.addPicture(call.id, call.body<CanvasAssetUpload>(CanvasManager.UPLOAD_LIMIT)) }
        }
        post("/chats/{id}/board") { call.answer { chats.makeBoard(call.id, call.body<ChatBoard>()) } }
        get("/chats/{id}/watch") {
            // Opened first, so a missing chat answers its status before the stream begins.
            if (call.guarded { chats.open(call.id) }) call.stream(chats.watch(call.id).resent())
        }
        post("/chats/{id}/run") { call.answer { jobs.run(call.id, call.body<ChatRun>()) } }
        post("/chats/{id}/stop") { call.answer { jobs.stop(call.id) } }
    }
}

/**
 * An id missing from the path reads as an empty string, not null.
 */
private val ApplicationCall.id: String get() = parameters["id"].orEmpty()

/** Reads the JSON body as [T], refusing one over [limit] bytes with 413 and one that does not read with 400. */
internal suspend inline fun <reified T> ApplicationCall.body(limit: Number = Long.MAX_VALUE): T {
    val most = limit.toLong()
    val declared = request.headers[HttpHeaders.ContentLength]?.toLongOrNull()
    // A declared length is checked before any byte is read.
    if (declared != null && declared > most) throw WorkspaceException(413, "The request is larger than $most bytes.")
    // Up to limit + 1 bytes are read, so a body with no Content-Length, or with a wrong one, is
    // still caught. With a limit of 100, reading stops at 101 bytes and 101 > 100 gives 413. An
    // unlimited read passes the limit as it is, so that adding 1 cannot overflow.
    val bytes = receiveChannel().readBuffer(if (most == Long.MAX_VALUE) most else most + 1).readByteArray()
    if (bytes.size > most) throw WorkspaceException(413, "The request is larger than $most bytes.")
    return try {
        Json.mapper.readValue(bytes, T::class.java)
    } catch (e: JacksonException) {
        // Only JacksonException becomes a 400; other exceptions pass through.
        throw WorkspaceException(400, "The request is not what this route reads: ${e.originalMessage}")
    }
}

/** Answers with what [block] gives, as JSON (204 when it gives nothing), unless it answered itself. */
internal suspend fun ApplicationCall.answer(block: suspend () -> Any?) {
    guarded {
        val value = block()
        // status is still null only when the block did not respond itself, as respondBytes and
        // stream do.
        if (response.status() == null) {
            // Only Unit counts as nothing; a null result is handed to Json.write like any other
            // value.
            if (value == Unit) respondText("", status = HttpStatusCode.NoContent)
            else respondText(Json.write(value), ContentType.Application.Json)
        }
    }
}

/** Runs [block]; a WorkspaceException or SceneException is answered with its status. False when it failed. */
private suspend fun ApplicationCall.guarded(block: suspend () -> Unit): Boolean = try {
    // Only these two exception types are answered here; any other is left to propagate.
    block()
    true
} catch (e: WorkspaceException) {
    failed(e.status, e.message)
} catch (e: SceneException) {
    failed(e.status, e.message.orEmpty())
}

private suspend fun ApplicationCall.failed(status: Int, message: String): Boolean {
    // An error body is a single message field, sent with the exception's status code.
    respondText(Json.write(mapOf("message" to message)), ContentType.Application.Json, HttpStatusCode.fromValue(status))
    return false
}

/** How long a watch waits with nothing new before it sends its newest event again. */
private const val RESEND_MILLIS = 1_000L

/**
 * This watch, with its newest event sent again every [RESEND_MILLIS] that brings nothing new: a watch
 * only writes when it changes, and a write is how its stream learns that the reader has gone, which
 * fails the write and so ends the watch.
 */
@OptIn(ExperimentalCoroutinesApi::class)
private fun <T> Flow<T>.resent(): Flow<T> = transformLatest { event ->
    while (true) {
        // transformLatest cancels this loop as soon as a new event arrives, so only the newest
        // event repeats, once a second while nothing new comes.
        emit(event)
        delay(RESEND_MILLIS)
    }
}

/** Sends each event of [events] as one JSON line as soon as it is made. */
private suspend fun <T> ApplicationCall.stream(events: Flow<T>) {
    respondTextWriter(ContentType.parse("application/x-ndjson")) {
        events.collect { event ->
            write(Json.write(event))
            write("\n")
            // The flush after each line sends every event at once instead of holding it in the
            // writer's buffer.
            flush()
        }
    }
}
