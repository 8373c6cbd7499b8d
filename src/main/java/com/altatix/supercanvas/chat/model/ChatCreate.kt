package com.altatix.supercanvas.chat.model

/** Request to open a fresh thread with the given title. */
data class ChatCreate(val title: String = "")
