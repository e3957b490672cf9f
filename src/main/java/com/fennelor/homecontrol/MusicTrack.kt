package com.fennelor.homecontrol

/** A resolved track with a direct stream URL. */
data class MusicTrack(
    val title: String,
    val artist: String?,
    val streamUrl: String,
    val thumbnailUrl: String?,
    val durationMs: Long?,
    val sourceUrl: String?,
)
