package com.altatix.supercanvas.chat

import com.altatix.supercanvas.board.BoardEvent
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatEntry
import com.altatix.supercanvas.chat.model.ChatLive
import com.altatix.supercanvas.chat.model.ChatResult
import com.altatix.supercanvas.chat.model.ChatRun
import kotlinx.coroutines.flow.Flow

/**
 * Streams the board simulation of one turn onto the chat: sketches, steps, the result draft
 * and errors, each as a queued change.
 *
 * @return whether a result draft was made.
 */
internal suspend fun BoardChatJobs.composed(
    queue: (keep: Boolean, transform: (BoardChat) -> BoardChat) -> Unit,
    run: ChatRun,
    steps: Long,
    events: Flow<BoardEvent>,
): Boolean {
    var made = false
    // Event types other than these four are ignored, and events without their payload are dropped.
    events
        .collect { event ->
            when (event.type) {
                "sketch" -> event.sketch?.let { sketch ->
                    queue(false) { it.copy(live = ChatLive("sketch", sketch = sketch)) }
                }
                "step" -> event.step?.let { step -> queue(true) { BoardChatJobs.stepped(it, steps, step) } }
                "draft" -> event.draft?.let { draft ->
                    made = true
                    // A blank draft title falls back to one built from the question. Each draft
                    // event adds its own result entry.
                    val result = ChatResult(
                        title = draft.title.ifBlank { ChatTitles.of(run.question) },
                        view = "board",
                        question = run.question,
                        summary = draft.summary,
                        draft = draft,
                    )
                    // The entry number is read from the chat when the change is applied, so
                    // results and errors are numbered in queue order.
                    queue(true) { it.copy(entries = it.entries + ChatEntry(it.nextEntry, "result", result = result)) }
                }

                "error" -> queue(true) {
                    // A missing message falls back to a fixed note.
                    it.copy(entries = it.entries + ChatEntry.note(
                        it.nextEntry, event.message ?: "Could not draw the board.", true))
                }
            }
        }
    return made
}
