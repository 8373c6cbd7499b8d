package com.altatix.supercanvas.chat

import com.altatix.supercanvas.chat.model.BoardChat
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The chats held right now, and the newest version seen of each.
 */
internal class LiveChats {

    /**
     * Guards the map and every holder count.
     */
    private val mutex = Mutex()
    private val held = hashMapOf<String, Held>()

    /** The newest version held for this chat, or null if it is not held. */
    suspend fun latest(id: String): BoardChat? = mutex.withLock { held[id]?.chat?.value }

    /**
     * Offer a newer version of a held chat. Nothing happens when the chat is not held.
     */
    suspend fun publish(chat: BoardChat) = mutex.withLock {
        held[chat.id]?.let { newer(it, chat) }
    }

    /** Hold this chat until [release]. It can be read from the moment it is held. */
    suspend fun hold(chat: BoardChat) {
        held(chat)
    }

    /** Stop holding this chat. */
    suspend fun release(id: String) {
        mutex.withLock {
            held[id]?.let {
                // Each hold adds a holder, so two holds need two releases.
                if (--it.holders <= 0) held.remove(id)
            }
        }
    }

    /**
     * Follow this chat.
     *
     * Seeded with the stored chat, then kept as new as anything published for it.
     * Collecting holds the chat and releases it when collection stops.
     */
    fun watch(stored: BoardChat): Flow<BoardChat> = flow {
        // Held before collecting, so later publishes are not missed.
        val state = held(stored)
        try {
            emitAll(state.chat.filterNotNull())
        } finally {
            // NonCancellable lets the release run after cancellation; otherwise the count stays
            // raised and the chat is never dropped.
            withContext(NonCancellable) { release(stored.id) }
        }
    }

    private suspend fun held(chat: BoardChat): Held = mutex.withLock {
        val state = held.getOrPut(chat.id) { Held() }
        state.apply {
            ++holders
            newer(this, chat)
        }
    }

    // Only a newer version replaces the one held.
    private fun newer(held: Held, chat: BoardChat) {
        // Equal versions keep the one held: with version 5 held, publishing 5 is ignored and 6
        // replaces it.
        if ((held.chat.value?.version ?: Long.MIN_VALUE) < chat.version) held.chat.value = chat
    }

    // The chat is dropped once its last holder releases it.
    private class Held {
        val chat = MutableStateFlow<BoardChat?>(null)
        var holders = 0
    }
}
