/*
 * Pulls model-written JSON out of reply text. unfenced takes the inside of a code fence. objectIn
 * tries each '{' in turn, finds its match with closing and keeps the first span that parses as an
 * object.
 */
package com.altatix.ai

import com.altatix.client.Json

/** Reads the JSON a model wrote inside its reply. */
object ModelJson {
    /**
     * An opening fence may carry a language tag such as json before its line break; the lazy group
     * stops at the next fence.
     */
    private val FENCE = Regex("```[A-Za-z0-9_-]*[ \\t]*\\r?\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)

    /** The text inside the first ``` fence of the reply, or the reply itself when it has none; trimmed. */
    fun unfenced(text: String): String = (FENCE.find(text)?.groupValues?.get(1) ?: text).trim()

    /** The first JSON object written in the reply, fences and prose around it left out; null when there is none. */
    fun objectIn(text: String): String? {
        var start = text.indexOf('{')
        while (start >= 0) {
            val end = closing(text, start)
            if (end < 0) return null
            val candidate = text.substring(start, end + 1)
            // A span that fails to parse, or parses to something other than an object, moves the
            // search on to the next '{'.
            if (runCatching { Json.mapper.readTree(candidate).isObject }.getOrDefault(false)) return candidate
            start = text.indexOf('{', start + 1)
        }
        return null
    }

    /** The index of the brace that closes the one at [start], skipping strings; -1 when it is never closed. */
    internal fun closing(text: String, start: Int): Int {
        // Braces and brackets share one depth, and a backslash inside a string skips the next
        // character: in {"a":"}"} the quoted brace is passed over and 8 is returned.
        var depth = 0
        var inString = false
        var i = start
        while (i < text.length) {
            val c = text[i]
            if (inString) {
                if (c == '\\') i++ else if (c == '"') inString = false
            } else when (c) {
                '"' -> inString = true
                '{', '[' -> depth++
                '}', ']' -> if (--depth == 0) return i
            }
            i++
        }
        return -1
    }
}
