package com.fennelor.homecontrol

/** In-memory chat message. */
data class ChatMessage(
    val role: ChatRole,
    val content: String,
    val fired: Int = 0,
    val error: Boolean = false,
    val streaming: Boolean = false,
    val typing: Boolean = false,
)
