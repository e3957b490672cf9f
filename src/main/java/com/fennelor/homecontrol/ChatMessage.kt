package com.fennelor.homecontrol

/** In-memory chat message. */
data class ChatMessage(
    val role: ChatRole,
    val content: String,
    val fired: Int = 0,
    val err: Boolean = false,
)
