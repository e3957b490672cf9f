/*
 * Immutable record of one activity entry; phone, channel and state may be null.
 */
package com.fennelor.homecontrol

data class ActivityEntry(
    val id: Long,
    val whenIso: String,
    val whoPhone: String?,
    val source: String,
    val action: String,
    val ch: Int?,
    val state: Boolean?
)
