/*
 * Bridges the UI to the background media session. The constructor starts an asynchronous
 * controller connection, and play holds a track in pending until that connection resolves. Once
 * connected, a player listener copies the playing and ended states into LipiUi.musicPlaying, while
 * play, stop and release write LipiUi.music directly. Call release when done, since it drops the
 * controller and the connection future together.
 */
package com.fennelor.homecontrol

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

/**
 * UI-side controller for the background music service. Connects to
 * [MusicPlaybackService]'s MediaSession and mirrors playing/stopped onto
 * [LipiUi] so the Compose player reflects state.
 */
class MusicService(private val ctx: Context, private val ui: LipiUi) {
    /**
     * Null until the connect future succeeds, and null again after release; every player command
     * goes through this.
     */
    private var controller: MediaController? = null
    private var connectFuture: ListenableFuture<MediaController>? = null
    // A track requested before the async connect resolved.
    private var pending: MusicTrack? = null

    init {
        connect()
    }

    private fun connect() {
        // Guard so the init connect and a later connect from play never start two builds at once.
        if (controller != null || connectFuture != null) return
        val token = SessionToken(
            ctx, ComponentName(ctx, MusicPlaybackService::class.java)
        )
        val future = MediaController.Builder(ctx, token).buildAsync()
        connectFuture = future
        // The direct executor runs this on whichever thread completes the future. A failed connect
        // leaves controller null and clears connectFuture, so the next play() connects again.
        future.addListener({
            runCatching {
                val c = future.get()
                controller = c
                c.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        ui.musicPlaying = isPlaying
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_ENDED) {
                            ui.musicPlaying = false // track finished
                        }
                    }
                })
                // Replays the track requested while disconnected; play now sees a non-null
                // controller, so it loads the track instead of queuing it again.
                pending?.let { play(it); pending = null }
            }.onFailure { if (controller == null) connectFuture = null }
        }, MoreExecutors.directExecutor())
    }

    /** Play [track], replacing whatever is loaded. */
    fun play(track: MusicTrack) {
        // Set before the connection check, so the UI shows the track even while it waits in
        // pending.
        ui.music = track
        val c = controller
        if (c == null) {
            pending = track
            connect()
            return
        }
        val item = MediaItem.Builder()
            .setUri(track.streamUrl)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(track.title)
                    .apply {
                        if (track.artist != null) setArtist(track.artist)
                        if (track.thumbnailUrl != null) {
                            setArtworkUri(Uri.parse(track.thumbnailUrl))
                        }
                    }
                    .build()
            )
            .build()
        c.setMediaItem(item)
        c.prepare()
        // Starts playback once prepared; MusicPlaybackService reads playWhenReady to decide
        // whether to keep running when its task is removed.
        c.playWhenReady = true
    }

    fun toggle() {
        // Does nothing while disconnected, so a toggle made before the connection resolves is
        // dropped rather than queued.
        val c = controller ?: return
        if (c.isPlaying) c.pause() else c.play()
    }

    fun stop() {
        controller?.stop()
        controller?.clearMediaItems()
        ui.music = null
        ui.musicPlaying = false
    }

    fun release() {
        // Releasing the future also releases any controller it has already produced.
        connectFuture?.let { MediaController.releaseFuture(it) }
        controller = null
        connectFuture = null
        ui.music = null
        ui.musicPlaying = false
    }
}
