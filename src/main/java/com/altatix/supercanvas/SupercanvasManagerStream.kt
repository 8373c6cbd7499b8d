package com.altatix.supercanvas

import com.altatix.supercanvas.board.BoardEvent
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.flow.FlowCollector

/** Turn a thrown failure into an error event for the stream. */
internal suspend fun FlowCollector<BoardEvent>.emitFailure(e: Throwable) {
    emit(
        if (e is WorkspaceException) {
            BoardEvent.error(e.message, e.status)
        } else {
            // Any other failure is reported as status 500, with fallback text when it carries no
            // message.
            BoardEvent.error(e.message ?: "Generation failed.", 500)
        },
    )
}
