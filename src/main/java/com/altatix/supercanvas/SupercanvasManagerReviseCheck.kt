package com.altatix.supercanvas

import com.altatix.supercanvas.board.BoardEvent
import kotlinx.coroutines.channels.ProducerScope

internal class SupercanvasManagerReviseCheck(
    private val lines: HashMap<String, Int?>,
    private val scope: ProducerScope<BoardEvent>,
    private val manager: SupercanvasManager,
) {
    suspend operator fun invoke(file: String): Int? =
        lines.getOrPut(file) {
            // A failed read gives null, and getOrPut treats null as missing, so that file is read
            // again on the next call.
            scope.runCatching {
                manager
                    .workspace
                    .file(file)
                    .toString(Charsets.UTF_8)
                    .lines()
                    .size
            }.getOrNull()
        }
}
