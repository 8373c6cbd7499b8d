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
 * purpose from the system prompt, the message, the catalog, the board and the results of the
 * tools it asked for. It is not a model: it reads by pattern and writes by rule.
 *
 * Start it by hand with
 * `mvn -q exec:java -Dexec.mainClass=com.altatix.stubs.ModelStandIn -Dexec.classpathScope=test -Dexec.args=<port>`
 * and point AI_BASE_URL at `http://127.0.0.1:<port>/v1` (any AI_MODEL and AI_API_KEY).
 */
class ModelStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val ids = AtomicInteger()

    /** Every request body it was sent, in order. */
    val received: MutableList<JsonNode> = CopyOnWriteArrayList()

    init {
        server.createContext("/v1/chat/completions", ::handle)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    /** The port it listens on. */
    val port: Int get() = server.address.port

    /** The base URL to give the OpenAI client. */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) = try { respond(exchange) } finally { exchange.close() }

    private fun respond(it: HttpExchange) {
        val body = JSON.readTree(it.requestBody.readAllBytes())
        received.add(body)
        val reply = runCatching { answer(Talk(body)) }.getOrElse { e -> Reply("I could not work this out: ${e.message}") }
        val model = body.path("model").asString("stand-in")
        if (body.path("stream").asBoolean(false)) {
            it.responseHeaders.add("Content-Type", "text/event-stream")
            it.sendResponseHeaders(200, 0)
            val out = it.responseBody
            fun send(delta: Any, finish: String?) = out.write(
                "data: ${JSON.writeValueAsString(chunk(model, mapOf("index" to 0, "delta" to delta, "finish_reason" to finish)))}\n\n".toByteArray(),
            ).also { out.flush() }
            send(mapOf("role" to "assistant", "content" to ""), null)
            reply.text?.chunked(48)?.forEach { piece -> send(mapOf("content" to piece), null) }
            reply.calls.forEachIndexed { i, call -> send(mapOf("tool_calls" to listOf(call.wire() + ("index" to i))), null) }
            send(emptyMap<String, Any>(), reply.finish)
            out.write("data: [DONE]\n\n".toByteArray())
        } else {
            val message = buildMap {
                put("role", "assistant")
                put("content", reply.text)
                if (reply.calls.isNotEmpty()) put("tool_calls", reply.calls.map { c -> c.wire() })
            }
            val bytes = JSON.writeValueAsBytes(
                chunk(model, mapOf("index" to 0, "message" to message, "finish_reason" to reply.finish)) + ("object" to "chat.completion"),
            )
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun chunk(model: String, choice: Map<String, Any?>) = mapOf(
        "id" to "standin-${ids.incrementAndGet()}", "object" to "chat.completion.chunk", "created" to System.currentTimeMillis() / 1000,
        "model" to model, "choices" to listOf(choice), "usage" to mapOf("prompt_tokens" to 1, "completion_tokens" to 1, "total_tokens" to 2),
    )

    private inner class Call(val name: String, val args: Map<String, Any?>) {
        val id = "call_${ids.incrementAndGet()}"
        fun wire() = mapOf("id" to id, "type" to "function", "function" to mapOf("name" to name, "arguments" to JSON.writeValueAsString(args)))
    }

    private class Reply(val text: String?, val calls: List<ModelStandIn.Call> = emptyList()) {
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
        else -> Reply("I do not know what is asked of me here.")
    }

    // ---- intent: what a message means ----

    private fun intent(user: String): String {
        val message = user.substringAfter("The reader writes: ").trim()
        val lower = message.lowercase()
        val shown = Regex("They are looking at the (\\w+) this chat made").find(user)?.groupValues?.get(1)
        val pointed = user.substringAfter("They pointed at: ", "").substringBefore('\n').trim()
        val codeWords = Regex("[A-Za-z]+\\(|\\.(kt|java)\\b|\\b(function|class|file|folder|code|method|module|this project|where|calls?)\\b|[a-z]+[A-Z]\\w*")
        fun out(intent: String, reply: String, view: String? = null, why: String = "", code: Boolean? = null) =
            JSON.writeValueAsString(mapOf("intent" to intent, "reply" to reply, "view" to view, "why" to why, "code" to code))
        return when {
            Regex("^(hi|hello|hey|thanks|thank you|good (morning|evening))\\b").containsMatchIn(lower) && pointed.isEmpty() ->
                out("chat", "Hello! Point me at some code or name an idea, and I will draw it as a board, tell it as a scene or make a page to try it.")
            shown != null && Regex("\\b(add|remove|rename|change|simpler|more|fewer|split|fix|why|what does)\\b").containsMatchIn(lower) ->
                out("change", "")
            pointed.isNotEmpty() || codeWords.containsMatch(message) -> {
                val view = Regex("\\b(board|scene|page)\\b").find(lower)?.value
                    ?: if (Regex("\\b(what happens|step|flow|follow|when)\\b").containsMatchIn(lower) || "(" in pointed) "scene" else "board"
                out("explain", "Here is how that works in the code.", view, "A $view shows it best: " + if (view == "scene") "it happens in order." else "it is a whole to look over.", true)
            }
            message.split(Regex("\\s+")).size < 3 -> out("unclear", "What should I explain? For example a folder of this project, or an idea such as binary search.")
            else -> {
                val view = if (Regex("\\b(sort|search|tree|hash|heap|queue|stack|graph|algorithm)\\w*").containsMatchIn(lower)) "page" else "board"
                out("explain", "Here is the idea, drawn out.", view, "A $view lets you see it at once.", false)
            }
        }
    }

    private fun Regex.containsMatch(text: String) = containsMatchIn(text)

    // ---- the explanation board's plan ----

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
        return Reply(JSON.writeValueAsString(mapOf("summary" to summary, "frames" to frames)))
    }

    // ---- a drawn board, from the reading tools ----

    private class Decl(val name: String, val file: String, val start: Int, val end: Int, val kind: String = "")

    private fun compose(talk: Talk): Reply {
        val previous = talk.user.substringAfter("Your answer:\n", "").substringBefore("\n\nIt ").trim()
        if (previous.isNotEmpty()) return Reply(repaired(previous, talk.user))
        val question = talk.user.substringAfter("Question: ").substringBefore('\n')
        val chosen = Regex("Layout: the reader chose (\\w+)").find(talk.user)?.groupValues?.get(1)
        val picked = chosen ?: talk.calledOf("use_skill").firstOrNull()?.second?.path("layout")?.asString() ?: guessLayout(question)
        val offered = talk.offered.keys
        if (offered.isNotEmpty()) {
            val calls = mutableListOf<Call>()
            if ("use_skill" in offered && talk.calledOf("use_skill").isEmpty()) calls += Call("use_skill", mapOf("layout" to picked))
            val files = pathsIn(talk.calledOf("list_files").joinToString("\n") { it.third } + "\n" + talk.user)
            val outlined = talk.calledOf("outline_file").map { it.second }
            val decls = declarations(talk)
            val read = talk.calledOf("read_code")
            when {
                "list_files" in offered && talk.calledOf("list_files").isEmpty() -> calls += Call("list_files", emptyMap())
                "outline_file" in offered && outlined.isEmpty() && files.isNotEmpty() -> {
                    val named = files.sortedByDescending { f -> question.contains(f.substringAfterLast('/').substringBefore('.'), true) }
                    named.take(3).forEach { f -> calls += Call("outline_file", mapOf((talk.argument("outline_file", "path", "file") ?: "path") to f)) }
                }
                "read_code" in offered && read.isEmpty() && decls.isNotEmpty() -> decls.take(6).forEach { d ->
                    calls += Call("read_code", mapOf(
                        talk.argument("read_code", "path", "file") to d.file,
                        talk.argument("read_code", "start") to d.start,
                        talk.argument("read_code", "end") to d.end,
                    ).filterKeys { it != null }.mapKeys { it.key!! })
                }
            }
            if (calls.isNotEmpty()) return Reply("Reading the code first.", calls)
        }
        return Reply(JSON.writeValueAsString(draft(talk, question, picked)))
    }

    private fun guessLayout(question: String) = with(question.lowercase()) {
        when {
            Regex("flow|steps|process|decide").containsMatchIn(this) -> "flowchart"
            Regex("table|schema|data model").containsMatchIn(this) -> "data_model"
            Regex("contain|hierarch|extends|inherit").containsMatchIn(this) -> "hierarchy"
            else -> "architecture"
        }
    }

    /** The declarations the outlines gave, with their file and lines. */
    private fun declarations(talk: Talk): List<Decl> = talk.calledOf("outline_file").flatMap { (_, args, text) ->
        val file = args.properties().firstOrNull { it.value.isString }?.value?.asString().orEmpty()
        val json = runCatching { JSON.readTree(text) }.getOrNull()
        if (json != null && (json.isObject || json.isArray)) {
            json.findParents("name").mapNotNull { n ->
                val start = listOf("startLine", "start", "line").firstNotNullOfOrNull { k -> n.get(k)?.takeIf { it.isNumber }?.asInt() }
                    ?: return@mapNotNull null
                val end = listOf("endLine", "end").firstNotNullOfOrNull { k -> n.get(k)?.takeIf { it.isNumber }?.asInt() } ?: start
                Decl(n.path("name").asString(), n.path("file").asString(file).ifBlank { file }, start, end)
            }
        } else {
            DECL.findAll(text).map { m -> Decl(m.groupValues[4], file, m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3]) }.toList()
        }
    }.filter { it.file.isNotBlank() && it.end >= it.start }.distinctBy { it.file to it.start }
        // What can call and be called is what a board of calls is made of; the rest only when there is nothing else.
        .let { all -> all.filter { it.kind in CALLABLE }.ifEmpty { all } }

    private fun draft(talk: Talk, question: String, layout: String): Map<String, Any?> {
        val decls = declarations(talk).associateBy { it.file to it.start }
        val read = talk.calledOf("read_code").filter { !it.third.startsWith("Refused") && !it.third.startsWith("Failed") }.mapNotNull { (_, args, text) ->
            val file = args.path(talk.argument("read_code", "path", "file") ?: "path").asString("")
            val start = args.path(talk.argument("read_code", "start") ?: "start_line").asInt(1)
            decls[file to start]?.let { it to text }
        }
        val files = read.map { it.first.file }.distinct()
        val lanes = layout in setOf("swimlane", "sequence", "timeline")
        val sections = if (lanes || files.size > 1) files.mapIndexed { i, f -> mapOf("id" to "s${i + 1}", "title" to f.substringAfterLast('/'), "parent" to null) } else emptyList()
        val elements = read.mapIndexed { i, (d, text) ->
            val first = numbered(text).map { it.second.trim() }
                .firstOrNull { it.isNotEmpty() && !it.startsWith("//") && !it.startsWith("*") && !it.startsWith("/*") && !it.startsWith("@") }.orEmpty()
            mapOf(
                "id" to "e${i + 1}", "kind" to if (lanes) "step" else "component", "label" to d.name,
                "detail" to first.take(90).ifBlank { "Declared in ${d.file}" },
                "section" to sections.getOrNull(files.indexOf(d.file))?.get("id"),
                "source" to mapOf("file" to d.file, "line" to d.start, "end" to d.end),
                "order" to if (lanes) i + 1 else null,
            )
        }
        // A connection where one part's code names another part followed by "(": read as a call.
        val connections = read.flatMapIndexed { i, (a, text) ->
            read.mapIndexedNotNull { j, (b, _) ->
                if (i == j) return@mapIndexedNotNull null
                val at = numbered(text).firstOrNull { Regex("\\b${Regex.escape(b.name)}\\s*\\(").containsMatchIn(it.second) }
                    ?: return@mapIndexedNotNull null
                mapOf(
                    "from" to "e${i + 1}", "to" to "e${j + 1}", "label" to "calls", "claim" to "call",
                    "source" to mapOf("file" to a.file, "line" to at.first, "end" to at.first),
                )
            }
        }
        val subject = question.trim().trimEnd('?', '.').ifBlank { "this code" }
        return mapOf(
            "layout" to layout, "title" to subject.replaceFirstChar(Char::uppercase).take(60),
            "summary" to "${elements.size} parts of ${files.joinToString().ifBlank { "the code" }}, and the ${connections.size} calls between them.",
            "sections" to sections, "elements" to elements, "connections" to connections,
            "view" to "board", "why" to "It is a shape to look over.", "subject" to "code",
        )
    }

    /** The earlier answer, mended by the problems it was refused for; one the app only doubts stands as it is. */
    private fun repaired(previous: String, prompt: String): String {
        val board = JSON.readTree(previous) as tools.jackson.databind.node.ObjectNode
        val problems = prompt.substringAfter("It was refused:\n", "")
        val elements = board.withArray("elements")
        Regex("The reader chose the (\\w+) layout").find(problems)?.let { board.put("layout", it.groupValues[1]) }
        if ("exactly one topic" in problems && elements.none { it.path("kind").asString() == "topic" }) {
            val topic = board.path("title").asString("Topic")
            elements.forEach { e -> board.withArray("connections").addObject().put("from", "topic").put("to", e.path("id").asString()) }
            elements.insertObject(0).put("id", "topic").put("kind", "topic").put("label", topic)
        }
        Regex("step (\\S+) \\(.*?\\) needs its lane").findAll(problems).forEachIndexed { i, m ->
            val e = elements.firstOrNull { it.path("id").asString() == m.groupValues[1] } as? tools.jackson.databind.node.ObjectNode
            val section = board.withArray("sections").firstOrNull()?.path("id")?.asString()
                ?: board.withArray("sections").addObject().put("id", "s1").put("title", "Lane").path("id").asString()
            e?.put("section", e.path("section").asString(section).ifBlank { section })?.put("order", i + 1)
        }
        return JSON.writeValueAsString(board)
    }

    // ---- a board revised in its chat ----

    private fun revise(talk: Talk): Reply {
        val said = talk.user.substringAfter("The reader says: ").substringBefore('\n').trim()
        val board = JSON.readTree(objectIn(talk.user.substringAfter("The board now:")) ?: "{}")
        val elements = board.path("elements").toList()
        val question = said.endsWith("?") || Regex("^(why|what|how|where|who|when|does|is|can|explain)\\b", RegexOption.IGNORE_CASE).containsMatchIn(said)
        if (question) {
            val part = elements.firstOrNull { said.contains(it.path("label").asString("\u0000"), true) || Regex("\\b${Regex.escape(it.path("id").asString())}\\b").containsMatchIn(said) }
            val source = part?.path("source")
            if (part != null && source != null && source.isObject && "read_code" in talk.offered && talk.done.isEmpty()) {
                return Reply(null, listOf(Call("read_code", mapOf(
                    talk.argument("read_code", "path", "file") to source.path("file").asString(),
                    talk.argument("read_code", "start") to source.path("line").asInt(),
                    talk.argument("read_code", "end") to source.path("end").asInt(source.path("line").asInt()),
                ).filterKeys { it != null }.mapKeys { it.key!! })))
            }
            val answer = if (part == null) "The board shows ${elements.size} parts: ${elements.joinToString { it.path("label").asString() }}."
            else {
                val s = part.path("source")
                val code = talk.done.firstOrNull()?.third?.let(::numbered)?.map { it.second.trim() }?.firstOrNull { it.isNotEmpty() }
                val links = board.path("connections").filter { it.path("from").asString() == part.path("id").asString() }
                    .mapNotNull { c -> elements.firstOrNull { it.path("id").asString() == c.path("to").asString() }?.path("label")?.asString() }
                "**${part.path("label").asString()}** is at ${s.path("file").asString()}:${s.path("line").asInt()}. " +
                    (code?.let { "It begins with `$it`. " } ?: "") +
                    (if (links.isEmpty()) "Nothing on the board comes from it." else "It leads to ${links.joinToString()}.")
            }
            return Reply(JSON.writeValueAsString(mapOf("answer" to answer, "summary" to "")))
        }
        val removed = Regex("^(remove|drop|delete) (the )?(.+)$", RegexOption.IGNORE_CASE).find(said)?.groupValues?.get(3)
        if (removed != null) {
            val ids = elements.filter { it.path("label").asString().equals(removed.trim(), true) }.map { it.path("id").asString() }
            return Reply(JSON.writeValueAsString(
                if (ids.isEmpty()) mapOf("answer" to "There is no $removed on the board.", "summary" to "")
                else mapOf("summary" to "Removed $removed.", "remove" to ids),
            ))
        }
        val name = Regex("^add (the |a |an )?(\\w+)", RegexOption.IGNORE_CASE).find(said)?.groupValues?.get(2)
            ?: return Reply(JSON.writeValueAsString(mapOf("answer" to "Tell me what to add, remove or explain.", "summary" to "")))
        val finder = listOf("find_symbol", "search_code").firstOrNull { it in talk.offered }
        if (finder != null && talk.done.isEmpty()) {
            val argument = talk.argument(finder, "query", "name", "symbol") ?: "query"
            return Reply(null, listOf(Call(finder, mapOf(argument to name))))
        }
        val found = talk.done.map { it.third }.firstNotNullOfOrNull { located(it, name) }
            ?: return Reply(JSON.writeValueAsString(mapOf("answer" to "I could not find $name in the code, so the board is unchanged.", "summary" to "")))
        val id = "n-" + name.lowercase()
        val from = elements.firstOrNull { it.path("source").path("file").asString() == found.file } ?: elements.firstOrNull()
        return Reply(JSON.writeValueAsString(mapOf(
            "summary" to "Added $name from ${found.file}:${found.start}.",
            "add" to mapOf(
                "elements" to listOf(mapOf("id" to id, "kind" to "component", "label" to name, "detail" to "Declared in ${found.file}",
                    "section" to from?.path("section")?.asString(null), "source" to mapOf("file" to found.file, "line" to found.start, "end" to found.end))),
                "connections" to listOfNotNull(from?.let { mapOf("from" to it.path("id").asString(), "to" to id, "label" to "uses") }),
            ),
        )))
    }

    /** Where a search or symbol result puts [name]: its file and lines. */
    private fun located(text: String, name: String): Decl? {
        val json = runCatching { JSON.readTree(text) }.getOrNull()
        if (json != null && json.isContainer) {
            val n = json.findParents("name").firstOrNull { it.path("name").asString("").endsWith(name) }
                ?: json.findParents("file").firstOrNull { it.toString().contains(name) } ?: return null
            val file = listOf("file", "path").firstNotNullOfOrNull { k -> n.get(k)?.asString() } ?: return null
            val start = listOf("startLine", "line", "start").firstNotNullOfOrNull { k -> n.get(k)?.takeIf { it.isNumber }?.asInt() } ?: 1
            return Decl(name, file, start, listOf("endLine", "end").firstNotNullOfOrNull { k -> n.get(k)?.takeIf { it.isNumber }?.asInt() } ?: start)
        }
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

        /** The numbered lines of a read ("12: code"), as number and code. */
        private fun numbered(text: String) = Regex("(?m)^(\\d+): (.*)$").findAll(text).map { it.groupValues[1].toInt() to it.groupValues[2] }.toList()

        private fun pathsIn(text: String) = PATH.findAll(text).map { it.groupValues[1] }.distinct().toList()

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

        /** Starts the stand-in on the port given (8089 when none) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ModelStandIn(args.firstOrNull()?.toInt() ?: 8089)
            println("Model stand-in listening: AI_BASE_URL=${standIn.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
