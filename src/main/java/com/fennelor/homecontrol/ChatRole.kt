/*
 * Marks who wrote a ChatMessage: the user or the assistant.
 */
package com.fennelor.homecontrol

enum class ChatRole { User, Assistant }
