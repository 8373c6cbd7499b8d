package com.altatix.supercanvas.chat

import com.altatix.notification.Link
import com.altatix.supercanvas.board.BoardEvent
import com.altatix.supercanvas.compose.ComposeRequest
import kotlinx.coroutines.flow.Flow

/**
 * Composes a board for a [ComposeRequest], streaming [BoardEvent]s for the given [Link].
 */
interface BoardAgent {
    /**
     * Collectors receive events one at a time, in the order they're emitted.
     */
    fun compose(request: ComposeRequest, link: Link? = null): Flow<BoardEvent>
}
