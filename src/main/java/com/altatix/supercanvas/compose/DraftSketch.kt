/*
 * Reads a board out of model output while it is still streaming. For each of the keys "sections",
 * "elements" and "connections", `listIn` finds where that list opens and reads whole objects one
 * after another. It stops at the first object that is not closed yet, so calling `of` again on
 * longer text only ever adds pieces.
 */
package com.altatix.supercanvas.compose

import com.altatix.ai.ModelJson
import com.altatix.client.Json

/** The board as far as the model has written it: the sections, parts and connections already complete. */
data class DraftSketch(
    val sections: List<DraftSection> = emptyList(),
    val elements: List<DraftElement> = emptyList(),
    val connections: List<DraftConnection> = emptyList(),
) {
    /** How many pieces are drawn so far. */
    val size: Int get() = sections.size + elements.size + connections.size

    companion object {
        /** Reads the complete objects of each list out of the text written so far; an unfinished object is left out. */
        fun of(text: String): DraftSketch = DraftSketch(
            listIn(text, "sections", DraftSection::class.java),
            listIn(text, "elements", DraftElement::class.java),
            listIn(text, "connections", DraftConnection::class.java),
        )

        private fun <T> listIn(text: String, key: String, type: Class<T>): List<T> {
            // Only the first occurrence of the key is read; when the key is absent, that list is
            // empty.
            val opened = Regex("\"$key\"\\s*:\\s*\\[").find(text) ?: return emptyList()
            val found = mutableListOf<T>()
            var at = opened.range.last + 1
            while (true) {
                // Whitespace and commas between objects are skipped; anything else, such as the
                // list's closing "]", ends the list.
                while (at < text.length && (text[at].isWhitespace() || text[at] == ',')) at++
                if (at >= text.length || text[at] != '{') return found
                val end = ModelJson.closing(text, at)
                // A negative end is taken as an object that is still being written, so reading
                // stops there until more text arrives.
                if (end < 0) return found
                // An object that does not map onto the type is dropped, but scanning goes on past
                // it.
                runCatching { Json.mapper.readValue(text.substring(at, end + 1), type) }.onSuccess { found += it }
                at = end + 1
            }
        }
    }
}
