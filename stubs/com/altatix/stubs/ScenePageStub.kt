package com.altatix.stubs

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Part of the model's stand-in ([ModelStandIn]), since no model service can be reached here: how
 * it answers the chat's scene agent and page agent. It reads what it is sent (the question, what
 * the reader points at, the tools offered and what they gave) and asks for tools or writes by rule.
 */
internal object ScenePageStub {
    /** What the stand-in says: a [text], or tools to call (name and arguments). */
    class Said(val text: String?, val calls: List<Pair<String, Map<String, Any?>>> = emptyList())

    private val JSON: ObjectMapper = JsonMapper.builder().build()
    private val PATH = Regex("(?<![\\w/.-])((?:[\\w.-]+/)*[\\w-]+\\.(?:kt|kts|java|sql|tf|py|js|ts|go))\\b")

    // An outline line: "12-40 · class · Name · header · symbol_id".
    private val OUTLINE = Regex("^(\\d+)-(\\d+) · (\\w+) · ([\\w.]+) · (.*?) · \\S+$", RegexOption.MULTILINE)
    private val TYPES = setOf("class", "interface", "object", "enum", "record", "type")

    /** A scene script over the files it read, a plain answer to a counting question, or the reads it needs first; [done] holds each call made so far (tool, arguments, what it gave). */
    fun scene(user: String, offered: Set<String>, done: List<Triple<String, JsonNode, String>>): Said {
        user.substringAfter("Your answer:\n", "").substringBefore("\n\nIt was refused:\n").takeIf { it.isNotBlank() }
            ?.let { return Said(repaired(it, user.substringAfter("It was refused:\n"))) }
        val question = user.substringAfter("The reader asks: ").substringBefore('\n').trim()
        val refs = user.substringAfter("They point at: ", "").substringBefore('\n').split(", ").filter { it.isNotBlank() }
        val listed = done.filter { it.first == "list_files" && !failed(it.third) }
        val outlined = done.filter { it.first == "outline_file" && !failed(it.third) }
        val counting = Regex("^how many\\b", RegexOption.IGNORE_CASE).containsMatchIn(question)
        if (offered.isNotEmpty()) {
            if (done.none { it.first == "list_files" } && "list_files" in offered) {
                return Said(null, listOf("list_files" to mapOf("path" to "")) +
                    refs.filter { PATH.matches(it) }.map { "outline_file" to mapOf("path" to it) })
            }
            val files = listed.flatMap { PATH.findAll(it.third).map { m -> m.groupValues[1] }.toList() }.distinct()
            if (!counting && outlined.isEmpty() && files.isNotEmpty() && "outline_file" in offered) {
                val named = files.sortedByDescending { f -> question.contains(f.substringAfterLast('/').substringBefore('.'), true) }
                return Said(null, named.take(3).map { "outline_file" to mapOf("path" to it) })
            }
        }
        if (counting) {
            val files = listed.flatMap { PATH.findAll(it.third).map { m -> m.groupValues[1] }.toList() }.distinct()
            return Said("There are ${files.size} source files here: ${files.joinToString()}.")
        }
        // Up to six declarations, two from each file outlined, in the order read.
        val parts = outlined.flatMap { call ->
            val file = call.second.path("path").asString("")
            OUTLINE.findAll(call.third).map { m -> m.groupValues + file }.take(2).toList()
        }.take(6)
        if (parts.isEmpty()) return Said(JSON.writeValueAsString(mapOf("answer" to "I found no code to tell \"$question\" from.")))
        val blocks = parts.mapIndexed { i, p ->
            mapOf(
                "id" to "b${i + 1}", "label" to p[4].substringAfterLast('.'),
                "kind" to if (p[3] in TYPES) "type" else "function", "detail" to p[5].take(80),
                "source" to mapOf("file" to p[6], "startLine" to p[1].toInt(), "endLine" to p[2].toInt()),
            )
        }
        val byFile = blocks.groupBy { (it["source"] as Map<*, *>)["file"] as String }
        val steps = byFile.map { (file, shown) ->
            mapOf(
                "title" to file.substringAfterLast('/'),
                "lines" to shown.map { "${it["label"]} is a ${it["kind"]} in $file, at line ${(it["source"] as Map<*, *>)["startLine"]}." },
                "blocks" to shown.map { it["id"] },
            )
        }
        val links = blocks.zipWithNext().mapIndexed { i, (a, b) -> mapOf("id" to "l${i + 1}", "from" to a["id"], "to" to b["id"], "label" to "then") }
        return Said(
            JSON.writeValueAsString(
                mapOf(
                    "title" to question.trimEnd('?', '.').replaceFirstChar(Char::uppercase).take(60),
                    "deck" to "${blocks.size} parts of ${byFile.size} files, in the order they are read.",
                    "summary" to "Tells ${byFile.keys.joinToString()} through ${blocks.joinToString { it["label"].toString() }}.",
                    "blocks" to blocks, "links" to links, "steps" to steps,
                    "zones" to byFile.entries.mapIndexed { i, (file, shown) -> mapOf("id" to "z${i + 1}", "title" to file, "blocks" to shown.map { it["id"] }) },
                ),
            ),
        )
    }

    /** The earlier script, mended by what it was refused for: steps past the limit cut, names of no block dropped. */
    private fun repaired(previous: String, problems: String): String {
        val script = JSON.readTree(previous) as ObjectNode
        val ids = script.path("blocks").values().map { it.path("id").asString() }.toSet()
        Regex("more than the (\\d+) allowed").find(problems)?.let { m ->
            val steps = script.withArray("steps")
            while (steps.size() > m.groupValues[1].toInt()) steps.remove(steps.size() - 1)
        }
        listOf("steps", "zones").forEach { key ->
            script.withArray(key).forEach { (it as ObjectNode).replace("blocks", JSON.valueToTree<JsonNode>(it.path("blocks").values().map { b -> b.asString() }.filter { b -> b in ids })) }
        }
        script.replace("links", JSON.valueToTree<JsonNode>(script.path("links").filter { it.path("from").asString() in ids && it.path("to").asString() in ids }))
        return JSON.writeValueAsString(script)
    }

    /** A page about the goal, with the files it listed to step through; or the current page changed as asked. */
    fun page(user: String, offered: Set<String>, done: List<Triple<String, JsonNode, String>>): Said {
        val current = user.substringAfter("The page now:\n```html\n", "").substringBefore("\n```\n")
        if (current.isNotEmpty()) return Said(changed(current, user.substringAfter("Change the page as asked: ").substringBefore('\n').trim()))
        if ("list_files" in offered && done.none { it.first == "list_files" }) return Said(null, listOf("list_files" to mapOf("path" to "")))
        val goal = user.substringAfter("Write a page for: ").substringBefore('\n').trim()
        val about = user.substringAfter("\nEarlier:\n", "").lines().filter { it.startsWith("- ") }.map { it.removePrefix("- ") }
        val files = done.filter { it.first == "list_files" && !failed(it.third) }
            .flatMap { PATH.findAll(it.third).map { m -> m.groupValues[1] }.toList() }.distinct().take(8)
        val title = goal.trimEnd('?', '.').replaceFirstChar(Char::uppercase).take(60)
        val items = files.ifEmpty { listOf(goal) }.joinToString("") { "<li>${escape(it)}</li>" }
        return Said(
            """
            |```html
            |<!doctype html>
            |<html><head><meta charset="utf-8"><title>${escape(title)}</title>
            |<meta name="description" content="${escape("Steps through ${files.size} files to explain: $goal")}">
            |<style>li.on{background:#ffe58a}li{transition:background .3s}</style></head>
            |<body><h1>${escape(title)}</h1>
            |${about.joinToString("") { "<p>${escape(it)}</p>" }}
            |<p>Press Next to step through the parts, one at a time.</p>
            |<ol id="parts">$items</ol><button id="next">Next</button>
            |<script>let at=-1;const li=[...document.querySelectorAll('#parts li')];
            |document.getElementById('next').onclick=()=>{li.forEach(x=>x.classList.remove('on'));at=(at+1)%li.length;li[at].classList.add('on');};</script>
            |</body></html>
            |```
            """.trimMargin(),
        )
    }

    /** The page with its title renamed ("rename it to X"), or a paragraph added ("add a note saying X"), else the instruction noted. */
    private fun changed(html: String, instruction: String): String {
        Regex("(?:rename|retitle|call)\\b.*?\\bto\\s+\"?([^\"]+?)\"?\\.?$", RegexOption.IGNORE_CASE).find(instruction)?.let { m ->
            val name = escape(m.groupValues[1])
            return html.replace(Regex("<title>.*?</title>"), "<title>$name</title>").replaceFirst(Regex("<h1>.*?</h1>"), "<h1>$name</h1>")
        }
        val said = Regex("\\badd\\b.*?\\b(?:saying|that says|about)\\s+\"?([^\"]+?)\"?\\.?$", RegexOption.IGNORE_CASE).find(instruction)
            ?.groupValues?.get(1) ?: instruction
        return html.replace("</body>", "<p class=\"added\">${escape(said)}</p></body>")
    }

    private fun failed(result: String) = result.startsWith("Refused") || result.startsWith("Failed")

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
