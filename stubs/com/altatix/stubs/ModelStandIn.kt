/*
 * Unlike the real chat-completions service, which runs a language model, this stub picks a handler
 * by matching fixed phrases in the system prompt and builds each reply from regular expressions
 * and fixed rules. Prompts worded any other way get a fixed fallback text.
 */
package com.altatix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper

/**
 * A stand-in for the model service, which cannot be reached here. It speaks the OpenAI-compatible
 * chat-completions protocol (POST /v1/chat/completions, tool calls, `stream: true` as server-sent
 * events) on localhost, and works its answers out of what it is sent, as a model would: the
 * purpose from the system prompt (a message's intent, a board's plan, a drawn board, a revision,
 * a scene, a page), then the message, the catalog, the board and the results of the tools it
 * asked for. It is not a model: it reads by pattern and writes by rule.
 *
 * Start it by hand with
 * `mvn -q -B test-compile exec:java -Dexec.mainClass=com.altatix.stubs.ModelStandIn -Dexec.classpathScope=test -Dexec.args=8090`
 * and point AI_BASE_URL at `http://127.0.0.1:8090/v1` (any AI_MODEL and AI_API_KEY).
 */
class ModelStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val ids = AtomicInteger()

    /** Every request body it was sent, in order. */
    val received: MutableList<JsonNode> = CopyOnWriteArrayList()

    init {
        // No Authorization header is checked, so any key is accepted, whereas the OpenAI API
        // answers 401 to a missing or wrong key.
        server.createContext("/v1/chat/completions", ::handle)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    /** The port it listens on. */
    val port: Int get() = server.address.port

    /** The base URL to give the OpenAI client. */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            respond(exchange)
        } finally {
            exchange.close()
        }
    }

    private fun respond(it: HttpExchange) {
        // Only model, stream, messages and tools are read from the body. Parameters such as
        // temperature, max_tokens and tool_choice are ignored, while the OpenAI API honours them.
        val body = JSON.readTree(it.requestBody.readAllBytes())
        received.add(body)
        // A failure while working out the reply goes back as an ordinary assistant message with
        // status 200, not as an error response.
        val reply = runCatching { answer(Talk(body)) }.getOrElse { e -> Reply("I could not work this out: ${e.message}") }
        val model = body.path("model").asString("stand-in")
        if (body.path("stream").asBoolean(false)) {
            it.responseHeaders.add("Content-Type", "text/event-stream")
            it.sendResponseHeaders(200, 0)
            val out = it.responseBody
            fun send(delta: Any, finish: String?) {
                out.write(
                    "data: ${write(chunk(model, mapOf("index" to 0, "delta" to delta, "finish_reason" to finish)))}\n\n".toByteArray(),
                )
                out.flush()
            }
            send(mapOf("role" to "assistant", "content" to ""), null)
            // Text is streamed in fixed 48-character pieces, and each tool call arrives whole in
            // one chunk. The real service streams tokens and splits tool-call arguments across
            // chunks.
            reply.text?.chunked(48)?.forEach { piece -> send(mapOf("content" to piece), null) }
            reply.calls.forEachIndexed { i, call -> send(mapOf("tool_calls" to listOf(call.wire() + ("index" to i))), null) }
            send(emptyMap<String, Any>(), reply.finish)
            out.write("data: [DONE]\n\n".toByteArray())
        } else {
            val message = mapOf("role" to "assistant", "content" to reply.text, "tool_calls" to reply.calls.map { c -> c.wire() }.ifEmpty { null })
            // The non-streamed completion carries no usage object with token counts, which the
            // OpenAI API includes.
            val bytes = write(chunk(model, mapOf("index" to 0, "message" to message, "finish_reason" to reply.finish)) + ("object" to "chat.completion")).toByteArray()
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun chunk(model: String, choice: Map<String, Any?>) = mapOf(
        "id" to "standin-${ids.incrementAndGet()}", "object" to "chat.completion.chunk", "created" to System.currentTimeMillis() / 1000,
        "model" to model, "choices" to listOf(choice),
    )

    private inner class Call(val name: String, val args: Map<String, Any?>) {
        val id = "call_${ids.incrementAndGet()}"
        fun wire() = mapOf("id" to id, "type" to "function", "function" to mapOf("name" to name, "arguments" to write(args)))
    }

    private class Reply(val text: String?, val calls: List<ModelStandIn.Call> = emptyList()) {
        /**
         * Since max_tokens is ignored, the finish reason is only ever stop or tool_calls, never
         * length.
         */
        val finish get() = if (calls.isEmpty()) "stop" else "tool_calls"
    }

    /** One request, read: the system prompt, the user's turns, the tools offered and the calls already answered. */
    private class Talk(body: JsonNode) {
        private val messages = body.path("messages").toList()
        val system = messages.filter { it.path("role").asString() == "system" }.joinToString("\n") { content(it) }
        val user = messages.filter { it.path("role").asString() == "user" }.joinToString("\n") { content(it) }
        val offered: Map<String, JsonNode> = body.path("tools").associate {
            it.path("function").path("name").asString() to it.path("function").path("parameters")
        }
        private val results = messages.filter { it.path("role").asString() == "tool" }.associate { it.path("tool_call_id").asString() to content(it) }

        /** Each call made so far: its tool, its arguments and what it gave. */
        val done: List<Triple<String, JsonNode, String>> = messages.flatMap { m ->
            m.path("tool_calls").toList().map { c ->
                Triple(c.path("function").path("name").asString(), JSON.readTree(c.path("function").path("arguments").asString("{}")), results[c.path("id").asString()].orEmpty())
            }
        }

        fun calledOf(tool: String) = done.filter { it.first == tool }

        /** The name of the tool's argument whose name holds one of [words]. */
        fun argument(tool: String, vararg words: String): String? =
            offered[tool]?.path("properties")?.propertyNames()?.firstOrNull { name -> words.any { it in name.lowercase() } }

        companion object {
            fun content(m: JsonNode): String = m.path("content").let { c ->
                if (c.isArray) c.joinToString("") { it.path("text").asString("") } else c.asString("")
            }
        }
    }

    private fun answer(talk: Talk): Reply = when {
        "You are the chat on Explainer" in talk.system -> Reply(intent(talk.user))
        "You are the Supercanvas agent" in talk.system -> plan(talk)
        "You explain code on a whiteboard" in talk.system -> compose(talk)
        "You are the chat beside a whiteboard" in talk.system -> revise(talk)
        "You tell how code works as a scene" in talk.system -> scene(talk)
        "You write explainer pages" in talk.system -> page(talk)
        else -> Reply("I do not know what is asked of me here.")
    }

    // Intent: what a message means.

    private fun intent(user: String): String {
        val message = user.substringAfter("The reader writes: ").trim()
        val lower = message.lowercase()
        val shown = Regex("They are looking at the (\\w+) this chat made").find(user)?.groupValues?.get(1)
        val pointed = user.substringAfter("They pointed at: ", "").substringBefore('\n').trim()
        val codeWords = Regex("[A-Za-z]+\\(|\\.(kt|java)\\b|\\b(function|class|file|folder|code|method|module|this project|where|calls?)\\b|[a-z]+[A-Z]\\w*")
        fun out(intent: String, reply: String, view: String? = null, why: String = "", code: Boolean? = null) =
            write(mapOf("intent" to intent, "reply" to reply, "view" to view, "why" to why, "code" to code))
        return when {
            Regex("^(hi|hello|hey|thanks|thank you|good (morning|evening))\\b").containsMatchIn(lower) && pointed.isEmpty() ->
                out("chat", "Hello! Point me at some code or name an idea, and I will draw it as a board, tell it as a scene or make a page to try it.")
            shown != null && Regex("\\b(add|remove|rename|change|simpler|more|fewer|split|fix|why|what does)\\b").containsMatchIn(lower) ->
                out("change", "")
            pointed.isNotEmpty() || codeWords.containsMatchIn(message) -> {
                val view = Regex("\\b(board|scene|page)\\b").find(lower)?.value
                    ?: if (Regex("\\b(what happens|step|flow|follow|when)\\b").containsMatchIn(lower) || "(" in pointed) "scene" else "board"
                out("explain", "Here is how that works in the code.", view, "A $view shows it best: " + if (view == "scene") "it happens in order." else "it is a whole to look over.", true)
            }
            else -> {
                val view = if (Regex("\\b(sort|search|tree|hash|heap|queue|stack|graph|algorithm)\\w*").containsMatchIn(lower)) "page" else "board"
                out("explain", "Here is the idea, drawn out.", view, "A $view lets you see it at once.", false)
            }
        }
    }

    // The explanation board's plan.

    private fun plan(talk: Talk): Reply {
        val asked = JSON.readTree(objectIn(talk.user) ?: "{}")
        val question = asked.path("question").asString("")
        val catalog = asked.path("catalog").toList()
        val focus = Regex("Follow-up on \\w+ item (\\S+):").find(question)?.groupValues?.get(1)
        if ("read_board_item" in talk.offered && talk.done.isEmpty()) {
            val wanted = catalog.mapNotNull { f ->
                val item = f.path("items").firstOrNull { focus == null || it[0].asString() == focus } ?: return@mapNotNull null
                Call("read_board_item", mapOf("frame" to f.path("kind").asString(), "item" to item[0].asString()))
            }
            if (wanted.isNotEmpty()) return Reply(null, wanted.take(3))
        }
        val frames = catalog.map { f ->
            val items = f.path("items").toList().map { Triple(it[0].asString(), it[1].asString(""), it[2].asString("part")) }
            val kind = f.path("kind").asString()
            val read = talk.done.filter { it.second.path("frame").asString() == kind && !it.third.startsWith("Refused") }
            val stages = buildList {
                val asked0 = items.filter { it.first == focus }
                if (asked0.isNotEmpty()) add(mapOf("title" to "Asked about", "items" to asked0.map { it.first }))
                items.filter { it.first != focus }.groupBy { it.third }.forEach { (k, group) ->
                    add(mapOf("title" to k.replaceFirstChar(Char::uppercase) + " parts", "items" to group.map { it.first }))
                }
            }
            mapOf(
                "kind" to kind,
                "title" to (f.path("subject").asString("").ifBlank { kind }).take(60),
                "caption" to "${items.size} ${kind} items from the source" +
                    (if (read.isNotEmpty()) ", with the relationships of ${read.size} read" else "") + ".",
                "stages" to stages,
            )
        }
        val summary = "The ${frames.joinToString { it["kind"].toString() }} " +
            "${if (frames.size == 1) "frame answers" else "frames answer"} \"${question.lines().last().substringAfter(": ").take(120)}\"."
        return Reply(write(mapOf("summary" to summary, "frames" to frames)))
    }

    // A drawn board, from the reading tools.

    private class Decl(val name: String, val file: String, val start: Int, val end: Int, val kind: String = "")

    private fun compose(talk: Talk): Reply {
        val previous = talk.user.substringAfter("Your answer:\n", "").substringBefore("\n\nIt ").trim()
        if (previous.isNotEmpty()) return Reply(repaired(previous, talk.user))
        val question = talk.user.substringAfter("Question: ").substringBefore('\n')
        val chosen = Regex("Layout: the reader chose (\\w+)").find(talk.user)?.groupValues?.get(1)
        val picked = chosen ?: talk.calledOf("use_skill").firstOrNull()?.second?.path("layout")?.asString() ?: guessLayout(question)
        val calls = next(talk, question)
        if ("use_skill" in talk.offered && talk.calledOf("use_skill").isEmpty()) calls.add(0, Call("use_skill", mapOf("layout" to picked)))
        if (calls.isNotEmpty()) return Reply("Reading the code first.", calls)
        return Reply(write(draft(talk, question, picked)))
    }

    /** The reads still to make: the files, then the outlines of those the question names, then their declarations. */
    private fun next(talk: Talk, question: String): MutableList<Call> {
        val offered = talk.offered.keys
        val files = pathsIn(talk.calledOf("list_files").joinToString("\n") { it.third } + "\n" + talk.user)
        val decls = declarations(talk)
        return when {
            "list_files" in offered && talk.calledOf("list_files").isEmpty() -> mutableListOf(Call("list_files", emptyMap()))
            "outline_file" in offered && talk.calledOf("outline_file").isEmpty() && files.isNotEmpty() ->
                files.sortedByDescending { f -> question.contains(f.substringAfterLast('/').substringBefore('.'), true) }.take(3)
                    .mapTo(mutableListOf()) { f -> Call("outline_file", mapOf((talk.argument("outline_file", "path", "file") ?: "path") to f)) }
            "read_code" in offered && talk.calledOf("read_code").isEmpty() && decls.isNotEmpty() ->
                decls.take(6).mapTo(mutableListOf()) { d -> reading(talk, d.file, d.start, d.end) }
            else -> mutableListOf()
        }
    }

    /** The declarations read whole, with what read_code gave for each. */
    private fun partsRead(talk: Talk): List<Pair<Decl, String>> {
        val decls = declarations(talk).associateBy { it.file to it.start }
        return talk.calledOf("read_code").filter { !it.third.startsWith("Refused") && !it.third.startsWith("Failed") }.mapNotNull { (_, args, text) ->
            val file = args.path(talk.argument("read_code", "path", "file") ?: "path").asString("")
            decls[file to args.path(talk.argument("read_code", "start") ?: "start_line").asInt(1)]?.let { it to text }
        }
    }

    /** The first line of a read that is code, not a comment. */
    private fun firstLine(text: String) = numbered(text).map { it.second.trim() }
        .firstOrNull { it.isNotEmpty() && !it.startsWith("//") && !it.startsWith("*") && !it.startsWith("/*") && !it.startsWith("@") }.orEmpty()

    /** Each part whose code names another part followed by "(", read as a call: the two and the line. */
    private fun calls(read: List<Pair<Decl, String>>) = read.flatMapIndexed { i, (_, text) ->
        read.mapIndexedNotNull { j, (b, _) ->
            numbered(text).firstOrNull { i != j && Regex("\\b${Regex.escape(b.name)}\\s*\\(").containsMatchIn(it.second) }?.let { Triple(i, j, it.first) }
        }
    }

    /** A read_code call for the lines, with the argument names its schema gives. */
    private fun reading(talk: Talk, file: String, start: Int, end: Int) = Call("read_code", mapOf(
        (talk.argument("read_code", "path", "file") ?: "path") to file,
        (talk.argument("read_code", "start") ?: "start_line") to start,
        (talk.argument("read_code", "end") ?: "end_line") to end,
    ))

    /** The layout a question asks for, when the reader chose none. */
    private fun guessLayout(question: String) =
        if (Regex("flow|steps|process|decide", RegexOption.IGNORE_CASE).containsMatchIn(question)) "flowchart" else "architecture"

    /** The declarations the outlines gave, with their file and lines. */
    private fun declarations(talk: Talk): List<Decl> = talk.calledOf("outline_file").flatMap { (_, args, text) ->
        val file = args.properties().firstOrNull { it.value.isString }?.value?.asString().orEmpty()
        DECL.findAll(text).map { m -> Decl(m.groupValues[4], file, m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3]) }.toList()
    }.filter { it.file.isNotBlank() && it.end >= it.start }.distinctBy { it.file to it.start }
        // What can call and be called is what a board of calls is made of; the rest only when there is nothing else.
        .let { all -> all.filter { it.kind in CALLABLE }.ifEmpty { all } }

    private fun draft(talk: Talk, question: String, layout: String): Map<String, Any?> {
        val read = partsRead(talk)
        val files = read.map { it.first.file }.distinct()
        val lanes = layout in setOf("swimlane", "sequence", "timeline")
        val sections = if (lanes || files.size > 1) files.mapIndexed { i, f -> mapOf("id" to "s${i + 1}", "title" to f.substringAfterLast('/'), "parent" to null) } else emptyList()
        val elements = read.mapIndexed { i, (d, text) ->
            val first = firstLine(text)
            mapOf(
                "id" to "e${i + 1}", "kind" to if (lanes) "step" else "component", "label" to d.name,
                "detail" to first.take(90).ifBlank { "Declared in ${d.file}" },
                "section" to sections.getOrNull(files.indexOf(d.file))?.get("id"),
                "source" to mapOf("file" to d.file, "line" to d.start, "end" to d.end),
                "order" to if (lanes) i + 1 else null,
            )
        }
        val connections = calls(read).map { (i, j, at) ->
            mapOf("from" to "e${i + 1}", "to" to "e${j + 1}", "label" to "calls", "claim" to "call", "source" to mapOf("file" to read[i].first.file, "line" to at, "end" to at))
        }
        val subject = question.trim().trimEnd('?', '.').ifBlank { "this code" }
        // What a picture of parts cannot show, something to play with or watch unfold, gets one explainer part.
        val explainer = if (!PLAYED.containsMatchIn(question)) emptyList() else listOf(mapOf(
            "id" to "x1", "kind" to "explainer", "label" to subject.replaceFirstChar(Char::uppercase).take(60),
            "detail" to "A page that runs ${read.joinToString { it.first.name }.ifBlank { "the code" }} one part at a time: " +
                "the reader presses a part's button to see its code and where it sits.",
        ))
        return mapOf(
            "layout" to layout, "title" to subject.replaceFirstChar(Char::uppercase).take(60),
            "summary" to "${elements.size} parts of ${files.joinToString().ifBlank { "the code" }}, and the ${connections.size} calls between them.",
            "sections" to sections, "elements" to elements + explainer, "connections" to connections,
            "view" to "board", "why" to "It is a shape to look over.", "subject" to "code",
        )
    }

    /** The earlier answer, mended by the problems it was refused for; one the app only doubts stands as it is. */
    private fun repaired(previous: String, prompt: String): String {
        val board = JSON.readTree(previous) as tools.jackson.databind.node.ObjectNode
        val problems = prompt.substringAfter("It was refused:\n", "")
        val elements = board.withArray("elements")
        if ("exactly one topic" in problems && elements.none { it.path("kind").asString() == "topic" }) {
            val topic = board.path("title").asString("Topic")
            elements.forEach { e -> board.withArray("connections").addObject().put("from", "topic").put("to", e.path("id").asString()) }
            elements.insertObject(0).put("id", "topic").put("kind", "topic").put("label", topic)
        }
        return write(board)
    }

    // A scene over the parts read, or an answer in words.

    private fun scene(talk: Talk): Reply {
        val question = talk.user.substringAfter("The reader asks: ").substringBefore('\n')
        val calls = next(talk, question)
        val files = talk.calledOf("list_files").firstOrNull()?.let { pathsIn(it.third) }
        if (files != null && Regex("^how many files", RegexOption.IGNORE_CASE).containsMatchIn(question)) {
            return Reply(write(mapOf("answer" to "There are ${files.size} source files: ${files.joinToString()}.")))
        }
        if (calls.isNotEmpty()) return Reply(null, calls)
        val read = partsRead(talk)
        val blocks = read.mapIndexed { i, (d, text) ->
            mapOf("id" to "b${i + 1}", "label" to d.name, "kind" to "function", "detail" to firstLine(text).take(90),
                "source" to mapOf("file" to d.file, "startLine" to d.start, "endLine" to d.end))
        }
        val links = calls(read).map { (i, j) -> mapOf("id" to "l${i + 1}-${j + 1}", "from" to "b${i + 1}", "to" to "b${j + 1}", "label" to "calls") }
        val steps = read.mapIndexed { i, (d, text) ->
            mapOf("title" to d.name, "lines" to listOf("${d.name} in ${d.file}: ${firstLine(text).take(90)}"), "blocks" to listOf("b${i + 1}"))
        }
        val title = question.trim().trimEnd('?', '.').take(60)
        return Reply(write(mapOf("title" to title, "deck" to "${blocks.size} parts, in the order they run.",
            "summary" to "How ${read.joinToString { it.first.name }} work together.", "blocks" to blocks, "links" to links,
            "steps" to steps, "notes" to emptyList<String>(), "zones" to emptyList<String>())))
    }

    // An explainer page about the goal, or the page changed as asked.

    private fun page(talk: Talk): Reply {
        val current = talk.user.substringAfter("The page now:\n```html\n", "").substringBefore("\n```")
        if (current.isNotEmpty()) {
            val asked = talk.user.substringAfter("Change the page as asked: ").substringBefore('\n')
            val renamed = Regex("^rename it to (.+)$", RegexOption.IGNORE_CASE).find(asked)?.groupValues?.get(1)?.let(::escaped)
                ?: return Reply(current.replace("</body>", "<p>${escaped(asked)}</p></body>"))
            return Reply(current.replace(Regex("<title>.*?</title>"), "<title>$renamed</title>").replace(Regex("<h1>.*?</h1>"), "<h1>$renamed</h1>"))
        }
        val goal = talk.user.substringAfter("Write a page for: ").substringBefore('\n').trim()
        val calls = next(talk, goal)
        if (calls.isNotEmpty()) return Reply(null, calls)
        val parts = partsRead(talk).joinToString("") { (d, text) ->
            "<li><button onclick=\"this.nextElementSibling.hidden=!this.nextElementSibling.hidden\">${d.name}</button>" +
                "<pre hidden>${d.file}:${d.start}\n${escaped(firstLine(text))}</pre></li>"
        }
        return Reply("<!doctype html><html><head><meta charset=\"utf-8\"><title>${escaped(goal)}</title>" +
            "<meta name=\"description\" content=\"${escaped(goal)}: the parts of the code it takes, one click each.\"></head>" +
            "<body><h1>${escaped(goal)}</h1><ol>$parts</ol></body></html>")
    }

    private fun escaped(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // A board revised in its chat.

    private fun revise(talk: Talk): Reply {
        val said = talk.user.substringAfter("The reader says: ").substringBefore('\n').trim()
        val board = JSON.readTree(objectIn(talk.user.substringAfter("The board now:")) ?: "{}")
        val elements = board.path("elements").toList()
        val question = said.endsWith("?") || Regex("^(why|what|how|where|who|when|does|is|can|explain)\\b", RegexOption.IGNORE_CASE).containsMatchIn(said)
        if (question) {
            val part = elements.firstOrNull { said.contains(it.path("label").asString("\u0000"), true) }
            val source = part?.path("source")
            if (part != null && source != null && source.isObject && "read_code" in talk.offered && talk.done.isEmpty()) {
                val line = source.path("line").asInt()
                return Reply(null, listOf(reading(talk, source.path("file").asString(), line, source.path("end").asInt(line))))
            }
            val answer = if (part == null) "The board shows ${elements.size} parts: ${elements.joinToString { it.path("label").asString() }}."
            else {
                val s = part.path("source")
                val code = talk.done.firstOrNull()?.third?.let(::firstLine).orEmpty()
                "**${part.path("label").asString()}** is at ${s.path("file").asString()}:${s.path("line").asInt()}; it begins with `$code`."
            }
            return answered(answer)
        }
        Regex("^rename (the )?(\\w+) to (.+)$", RegexOption.IGNORE_CASE).find(said)?.let { m ->
            val part = elements.firstOrNull { it.path("label").asString().equals(m.groupValues[2], true) }
                ?: return answered("There is no ${m.groupValues[2]} on the board.")
            val label = m.groupValues[3].trim()
            return Reply(write(mapOf("summary" to "Renamed ${m.groupValues[2]} to $label.", "update" to listOf(mapOf("id" to part.path("id").asString(), "label" to label)))))
        }
        val name = Regex("^add (the |a |an )?(\\w+)", RegexOption.IGNORE_CASE).find(said)?.groupValues?.get(2)
            ?: return answered("Tell me what to add, rename or explain.")
        val finder = listOf("find_symbol", "search_code").firstOrNull { it in talk.offered }
        if (finder != null && talk.done.isEmpty()) {
            val argument = talk.argument(finder, "query", "name", "symbol") ?: "query"
            return Reply(null, listOf(Call(finder, mapOf(argument to name))))
        }
        val found = talk.done.map { it.third }.firstNotNullOfOrNull { located(it, name) }
            ?: return answered("I could not find $name in the code, so the board is unchanged.")
        val id = "n-" + name.lowercase()
        val from = elements.firstOrNull { it.path("source").path("file").asString() == found.file } ?: elements.firstOrNull()
        return Reply(write(mapOf(
            "summary" to "Added $name from ${found.file}:${found.start}.",
            "add" to mapOf(
                "elements" to listOf(mapOf("id" to id, "kind" to "component", "label" to name, "detail" to "Declared in ${found.file}",
                    "source" to mapOf("file" to found.file, "line" to found.start, "end" to found.end))),
                "connections" to listOfNotNull(from?.let { mapOf("from" to it.path("id").asString(), "to" to id, "label" to "uses") }),
            ),
        )))
    }

    /** An answer that changes nothing on the board. */
    private fun answered(text: String) = Reply(write(mapOf("answer" to text, "summary" to "")))

    /** Where a search or symbol result puts [name]: its file and lines. */
    private fun located(text: String, name: String): Decl? {
        val line = text.lines().firstOrNull { name in it && pathsIn(it).isNotEmpty() } ?: return null
        val numbers = Regex("\\b\\d+\\b").findAll(line.substringAfter(pathsIn(line).first())).map { it.value.toInt() }.toList()
        val start = numbers.firstOrNull() ?: 1
        return Decl(name, pathsIn(line).first(), start, numbers.getOrNull(1)?.takeIf { it >= start } ?: start)
    }

    companion object {
        private val JSON: ObjectMapper = JsonMapper.builder().build()
        private val PATH = Regex("(?<![\\w/.-])((?:[\\w.-]+/)*[\\w-]+\\.(?:kt|kts|java|sql|tf))\\b")
        /** An outline line: "12-40 · function · Owner.name · header · symbol_id". */
        private val DECL = Regex("(?m)^(\\d+)\\s*[-–]\\s*(\\d+)\\s*·\\s*(\\w+)\\s*·\\s*(?:[\\w.]*\\.)?(\\w+)")
        private val CALLABLE = setOf("function", "method", "fun", "constructor")
        /** A question that asks for what a picture of parts cannot show. */
        private val PLAYED = Regex("interactive|animat|\\bplay", RegexOption.IGNORE_CASE)

        /** The numbered lines of a read ("12: code"), as number and code. */
        private fun numbered(text: String) = Regex("(?m)^(\\d+): (.*)$").findAll(text).map { it.groupValues[1].toInt() to it.groupValues[2] }.toList()

        private fun pathsIn(text: String) = PATH.findAll(text).map { it.groupValues[1] }.distinct().toList()

        private fun write(value: Any?): String = JSON.writeValueAsString(value)

        /** The first balanced JSON object in [text]. */
        private fun objectIn(text: String): String? {
            val start = text.indexOf('{').takeIf { it >= 0 } ?: return null
            var depth = 0
            var quoted = false
            var i = start
            while (i < text.length) {
                when {
                    quoted && text[i] == '\\' -> i++
                    text[i] == '"' -> quoted = !quoted
                    !quoted && text[i] == '{' -> depth++
                    !quoted && text[i] == '}' -> if (--depth == 0) return text.substring(start, i + 1)
                }
                i++
            }
            return null
        }

        /** Starts the stand-in on the port given (8090 when none) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ModelStandIn(args.firstOrNull()?.toInt() ?: 8090)
            println("Model stand-in listening: AI_BASE_URL=${standIn.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
