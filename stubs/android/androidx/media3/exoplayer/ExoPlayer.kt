// Stand-in for androidx.media3.exoplayer (the AAR is not served here): a player with no audio that
// keeps its items, prepare and playWhenReady, and tells its listeners as ExoPlayer does.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

interface ExoPlayer : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        /**
         * Drops the attributes and the focus flag, unlike ExoPlayer, which applies them to its
         * audio output.
         */
        fun setAudioAttributes(attributes: AudioAttributes, handleAudioFocus: Boolean) = this
        fun setHandleAudioBecomingNoisy(handle: Boolean) = this
        fun build(): ExoPlayer = QuietPlayer()
    }
}

private class QuietPlayer : ExoPlayer {
    private val listeners = mutableListOf<Player.Listener>()
    private val items = mutableListOf<MediaItem>()
    override var playbackState = Player.STATE_IDLE
    private var wantsPlay = false
    private var released = false

    override val isPlaying get() = wantsPlay && playbackState == Player.STATE_READY
    override val mediaItemCount get() = items.size
    override var playWhenReady: Boolean
        get() = wantsPlay
        set(value) = change { wantsPlay = value }

    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }
    override fun setMediaItem(mediaItem: MediaItem) = change { items.clear(); items += mediaItem }
    /**
     * Jumps straight to READY within this call when an item is set, never passing through
     * BUFFERING as ExoPlayer does.
     */
    override fun prepare() = change { if (items.isNotEmpty()) playbackState = Player.STATE_READY }
    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }
    override fun stop() = change { playbackState = Player.STATE_IDLE }
    override fun clearMediaItems() = change { items.clear(); playbackState = Player.STATE_IDLE }
    override fun release() { stop(); released = true; listeners.clear() }

    // Applies one change, then tells the listeners what it changed.
    private fun change(block: () -> Unit) {
        check(!released) { "player released" }
        val wasPlaying = isPlaying; val oldState = playbackState
        block()
        if (playbackState != oldState) listeners.toList().forEach { it.onPlaybackStateChanged(playbackState) }
        if (isPlaying != wasPlaying) listeners.toList().forEach { it.onIsPlayingChanged(isPlaying) }
    }
}
