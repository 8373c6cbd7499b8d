package com.altatix.supercanvas.chat

import kotlinx.coroutines.channels.Channel

internal suspend fun BoardChatJobs.work(changes: Channel<BoardChatJobs.Change>) {
    var chat = store.read()
    // Each change applies to the previous update's result, in send order, until the channel
    // closes.
    for (change in changes) {
        chat = chats.update(change.apply(chat), change.keep)
    }
}
