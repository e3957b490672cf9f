package com.fennelor.homecontrol

internal class FlushRecordError(
    private val bubbleIndex: () -> Int?,
    private val store: LipiStore,
    private val errMsg: String
) {
    // Appends the error as a new assistant message, or replaces the pending bubble if one exists.
    fun update() {
        val index = bubbleIndex()
        if (index == null) {
            store.ui.chatMessages = store.ui.chatMessages + ChatMessage(ChatRole.Assistant, errMsg, error = true)
        } else {
            val msgs = store.ui.chatMessages.toMutableList()
            // index must lie within chatMessages, or set throws IndexOutOfBoundsException; the
            // edit goes into a copy that then replaces the whole list.
            msgs[index] = ChatMessage(ChatRole.Assistant, errMsg, error = true)
            store.ui.chatMessages = msgs
        }
    }
}
