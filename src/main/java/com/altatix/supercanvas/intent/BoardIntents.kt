/*
 * Turns a reader's chat message into a BoardIntent by asking the configured chat model and
 * checking its JSON answer. understand builds the user text with prompt, sends it after the fixed
 * SYSTEM instructions, then hands the reply to read, which keeps only the fields that fit the
 * intent it found. shownOf is applied in both prompt and read, so the model is told something is
 * open exactly when a change can be accepted. A missing model or an unreadable answer falls back
 * to BoardIntent.EXPLAIN.
 */
package com.altatix.supercanvas.intent

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.client.Json
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import tools.jackson.databind.JsonNode

/**
 * What a chat message means, by whichever model is configured.
 */
class BoardIntents(private val models: AiModels) {

    suspend fun understand(request: IntentRequest): BoardIntent {
        // Without a model, every message is taken as one to explain.
        if (!models.settings.available) return BoardIntent.EXPLAIN

        // A reply with null text becomes an empty string, so read still decides; with no JSON
        // object to find, read returns null and the result is EXPLAIN.
        val reply =
            models.chat(
                    PURPOSE,
                    ChatRequest.builder()
                        .messages(SystemMessage.from(SYSTEM), UserMessage.from(prompt(request)))
                        .build(),
                )
                .aiMessage()
                .text()
                .orEmpty()

        // A reply that cannot be read is taken as one to explain.
        return read(reply, shown = shownOf(request)) ?: BoardIntent.EXPLAIN
    }

    /**
     * For conversation ["hi"], no refs and shown "Board", this gives "The chat so far:", "- hi", a
     * blank line, "They pointed at nothing.", "They are looking at the board this chat made." and
     * then the trimmed message.
     */
    internal fun prompt(request: IntentRequest): String = buildString {
        // With no history, the whole block and its blank separator line are left out.
        if (request.conversation.isNotEmpty()) {
            appendLine("The chat so far:")
            for (line in request.conversation) appendLine("- $line")
            appendLine()
        }
        // Refs are joined with ", ", so ["Main.kt", "util/"] reads "They pointed at: Main.kt,
        // util/".
        appendLine(
            if (request.refs.isEmpty()) "They pointed at nothing."
            else "They pointed at: ${request.refs.joinToString()}"
        )
        // A shown value outside VIEWS, such as "diagram", is reported as nothing open, matching
        // what read does with a change.
        appendLine(
            shownOf(request)
                ?.let { "They are looking at the $it this chat made." }
                ?: "Nothing this chat made is open."
        )
        // The message goes last, with no trailing newline.
        append("The reader writes: ${request.message.trim()}")
    }

    /** Null when the reply holds no JSON object naming an intent, or a chat or unclear one says nothing. */
    internal fun read(reply: String, shown: String? = null): BoardIntent? {
        val text = ModelJson.objectIn(reply) ?: return null
        // Malformed JSON is caught here and becomes null instead of an exception.
        val node = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
        // A top-level array or scalar is rejected, since every field below is read by name.
        if (!node.isObject) return null

        // IntentKind.of trims and lowercases, so "Explain" matches; a missing or unknown intent
        // makes the whole reply unreadable.
        val kind = IntentKind.of(node.text("intent")) ?: return null
        // A change needs something to change; without it, asking again is all there is.
        val asked = if (kind == IntentKind.CHANGE && shown == null) IntentKind.EXPLAIN else kind

        // A change is left to the maker of what is open.
        val said = node.text("reply")
        // For a change, only the reply is passed on; view, why and code are not read at all.
        if (asked == IntentKind.CHANGE) {
            return BoardIntent(asked, said)
        }
        // An explanation may come with a blank reply, but a chat or unclear answer with a blank
        // reply carries nothing, so it is rejected.
        if (asked != IntentKind.EXPLAIN && said.isBlank()) return null

        // Only an explain keeps a view, and only one of VIEWS after lowercasing; "Diagram" or a
        // missing view gives null.
        val view = node.text("view").lowercase().takeIf { asked == IntentKind.EXPLAIN && it in VIEWS }

        // Example: {"intent":"change","reply":"ok","view":"scene"} with nothing shown becomes an
        // explain with reply "ok" and view "scene"; why then keeps its text, and code stays null
        // unless it is a JSON boolean, so "true" as a string is dropped.
        return BoardIntent(
            kind = asked,
            reply = said,
            view = view,
            why = if (view == null) "" else node.text("why"),
            code = node.get("code")?.takeIf { it.isBoolean }?.asBoolean()?.takeIf { asked == IntentKind.EXPLAIN },
        )
    }

    /**
     * " Scene " becomes "scene"; null, blank or any other value gives null.
     */
    private fun shownOf(request: IntentRequest): String? = request.shown?.trim()?.lowercase()?.takeIf { it in VIEWS }

    /**
     * Missing fields, JSON null, objects and arrays all read as an empty string, so callers
     * compare against "" instead of checking for null.
     */
    private fun JsonNode.text(field: String): String = get(field)?.takeUnless { it.isNull || it.isContainer }?.asString()?.trim().orEmpty()

    companion object {
        // Passed to models.chat with every request.
        const val PURPOSE = "supercanvas-intent"

        // These must match the view names SYSTEM asks for; any other value is dropped by read and
        // by shownOf.
        private val VIEWS = setOf("board", "scene", "page")

        // The JSON shape at its end (intent, reply, view, why, code) is the one read parses, and
        // its values for intent match IntentKind ids.
        const val SYSTEM =
            """You are the chat on Explainer, where a reader has something explained: code of the open project (a folder, a file, a function or a class, a few lines), or an idea a developer meets (an algorithm, a data structure, a protocol, a pattern). An explanation is made as a board, a scene or a page, each by its own maker. You do not make it and you have read no code: you say what this message means and which view to make.

The three views, by what the reader needs:
- "board", to look it over: the whole of something at once, as a diagram. Such as what a folder holds and how its parts fit, layers, a data model, what owns what, every branch of a process, the states something moves through, a concept with the ideas around it, two things compared.
- "scene", to follow it: one path told in order, as an animated story in steps. Such as what a function does, a request from where it enters to its answer, work handed to a queue, a failure and what contains it, a protocol's messages.
- "page", to try it: an interactive page where the reader changes an input and watches what happens. Such as an algorithm, a data structure, syntax sugar unfolding, a pattern's problem and its fix.
These are examples, not lists. Choose by what the reader needs, never by matching a word.

"intent", what the message means:
- "explain": they want something explained, shown or walked through; or they pointed at code; or they ask anything about the code (where, why, is it right); or something in the code goes wrong (an error, a crash, a failing test); or they ask for what was made earlier in this chat to be shown another way (as a scene, as a page).
- "change", only when they are looking at something this chat made: they ask for it to be changed (simpler, more steps, add a part, another example, fix it), or ask about what it shows (why a part is there, what a step means). It stays the view it is, and its own maker changes it or answers. A new subject, or the same one in another view, is "explain". With nothing open, a change to what was made earlier is "explain", and it is made again.
- "chat": a greeting, thanks, small talk, a question about you or this app. Never a question about the code: you have read none.
- "unclear": you cannot tell what they want explained, and they pointed at nothing.

"view", for "explain" only. It is made at once and the other two are offered under it, so always name one, by the first of these that applies:
1. The form the reader named ("as a scene", "a diagram", "let me play with it").
2. What they ask says what they need: to look it over, to follow it, or to try it.
3. Their words do not say ("explain this"), so by what they pointed at: a folder or several files, "board"; a class, "board"; a function or a few lines, "scene"; one file, "scene" when its name says it does one job in order (a handler, a controller, a job, a worker, a script), else "board" (models, a schema, configuration, helpers).
4. An idea with nothing pointed at: "page" when it is learned by trying it, "scene" when it is a sequence between parts, "board" for an overview or a comparison.
Code of the project is told as a board or a scene, which are checked against it; a "page" only when what they point at is itself an algorithm or a data structure. Something going wrong is a "scene" of the paths that can end there.

The rest:
- "reply": for "explain", one short line leading into what will be made. Name no example and no detail of the code: the maker chooses the example and reads the code. For something going wrong, say it shows what the code can do there, not the run that failed. For "chat", a sentence or two as a friendly colleague; say what can be made here when they ask or seem lost, never for a greeting alone; answer a question about the app only from what is written here, and say so when it is not. For "unclear", one short question back, with an example or two.
- "why", for "explain" only: one short sentence the reader sees beside the view, saying why it fits.
- "code", for "explain" only: true when they pointed at anything or ask about something of their project, false for an idea in general, null when it could be either.

Answer with only this JSON. For "chat", "change" and "unclear", view and code are null and why is empty; for "change", reply is empty too:
{"intent":"chat|explain|change|unclear","reply":"markdown","view":"board|scene|page" or null,"why":"one sentence or empty","code":true|false|null}"""
    }
}
