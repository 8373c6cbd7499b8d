package com.altatix.supercanvas.chat.model

import com.fasterxml.jackson.annotation.JsonValue

/**
 * A chat's lifecycle state: idle (no generation in flight), working, done,
 * or failed. Serialized by its id; unknown ids read back as IDLE.
 */
enum class ChatState(@get:JsonValue val id: String) {
    IDLE("idle"),
    WORKING("working"),
    DONE("done"),
    FAILED("failed");

    companion object {
        /**
         * Never throws: an unknown or misspelled id silently reads back as IDLE.
         */
        fun of(id: String): ChatState = entries.firstOrNull { it.id == id } ?: IDLE
    }
}
