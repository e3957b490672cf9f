// Stand-in for androidx.media3.common (the AAR is not served here): the called members only.
package androidx.media3.common

import android.net.Uri

object C {
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
}

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {
    class Builder {
        /**
         * Starts at 0 in this stub, while media3's AudioAttributes.Builder starts usage at
         * C.USAGE_MEDIA.
         */
        private var usage = 0
        private var contentType = 0
        fun setUsage(usage: Int) = apply { this.usage = usage }
        fun setContentType(contentType: Int) = apply { this.contentType = contentType }
        fun build() = AudioAttributes(usage, contentType)
    }
}

class MediaMetadata private constructor(val title: CharSequence?, val artist: CharSequence?, val artworkUri: Uri?) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        private var artworkUri: Uri? = null
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun setArtworkUri(uri: Uri?) = apply { artworkUri = uri }
        fun build() = MediaMetadata(title, artist, artworkUri)
    }
}

/**
 * Keeps the URI as the string given, or null if it is unset, whereas media3's MediaItem holds it
 * as a Uri inside localConfiguration.
 */
class MediaItem private constructor(val uri: String?, val mediaMetadata: MediaMetadata) {
    class Builder {
        private var uri: String? = null
        private var metadata = MediaMetadata.Builder().build()
        fun setUri(uri: String?) = apply { this.uri = uri }
        fun setMediaMetadata(metadata: MediaMetadata) = apply { this.metadata = metadata }
        fun build() = MediaItem(uri, metadata)
    }
}

interface Player {
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
    }

    var playWhenReady: Boolean
    val isPlaying: Boolean
    val playbackState: Int
    val mediaItemCount: Int
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun clearMediaItems()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
