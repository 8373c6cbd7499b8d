package com.altatix.supercanvas

import com.altatix.supercanvas.board.BoardEvent
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.flow.FlowCollector

internal class SupercanvasManagerReviseCatch {
    suspend operator fun invoke(
        collector: FlowCollector<BoardEvent>,
        e: Throwable,
    ) {
        // Failures are sent as an error event on the flow instead of being rethrown.
        collector.emit(
            when (e) {
                is WorkspaceException -> BoardEvent.error(e.message, e.status)

                else -> {
                    // Any other failure becomes status 500. A null message falls back to the fixed
                    // text.
                    BoardEvent.error(
                        message = e.message ?: "The board could not be changed.",
                        status = 500,
                    )
                }
            },
        )
    }
}
