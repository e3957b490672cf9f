package com.fennelor.homecontrol

/** Summary of one chat thread. */
data class ChatThreadRow(
    val id: Long,
    val title: String,
    val createdAt: String,
    val updatedAt: String,
)
