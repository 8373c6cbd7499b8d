package com.altatix.supercanvas.intent

import com.fasterxml.jackson.annotation.JsonValue

/** What a message is, read beside what Explainer can take up. */
enum class IntentKind(
    /** The intent, as the model spells it. */
    @get:JsonValue val id: String,
) {
    /** Small talk, a greeting, a question about the app: nothing to make. */
    CHAT("chat"),

    /** Something to make — an idea, some code, or an error in it. */
    EXPLAIN("explain"),

    /** A request about what is open: to change it, or a question about what it shows. */
    CHANGE("change"),

    /** Neither, and nothing to go on: the chat asks back. */
    UNCLEAR("unclear");

    companion object {
        /**
         * The input is trimmed and lowercased before comparing, so ids must stay lowercase; "
         * Change " matches, null gives null.
         */
        fun of(id: String?): IntentKind? = entries.firstOrNull { it.id == id?.trim()?.lowercase() }
    }
}
