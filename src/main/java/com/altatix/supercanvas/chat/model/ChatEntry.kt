package com.altatix.supercanvas.chat.model

import com.altatix.supercanvas.board.BoardStep

// One line in the agent conversation: a bubble, a card, a step timeline,
// a note, a reply, or the result message.
data class ChatEntry(
    val id: Long,
    val kind: String,
    val text: String? = null,
    val refs: List<ChatRef> = emptyList(),
    val pictures: List<ChatPicture> = emptyList(),
    val card: ChatCard? = null,
    val picked: List<String> = emptyList(),
    val steps: List<BoardStep> = emptyList(),
    val running: Boolean? = null,
    val tone: String? = null,
    val result: ChatResult? = null,
) {
    companion object {
        const val YOU = "you"
        const val CARD = "card"
        const val STEPS = "steps"
        const val NOTE = "note"
        const val REPLY = "reply"
        const val RESULT = "result"

        /**
         * KINDS repeats every kind constant above, so a new kind must be added here too to belong
         * to the set.
         */
        val KINDS = setOf(YOU, CARD, STEPS, NOTE, REPLY, RESULT)

        /**
         * Tone is "error" when error is true, else "info"; all other fields keep their defaults.
         */
        fun note(id: Long, text: String, error: Boolean = false) =
            ChatEntry(id, NOTE, text = text, tone = if (error) "error" else "info")
    }
}
