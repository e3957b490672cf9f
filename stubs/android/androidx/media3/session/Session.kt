// Stand-in for androidx.media3.session (the AAR is not served here): a controller built from a
// SessionToken connects to the session of the MediaSessionService that the token names, creating
// that service as the platform does on bind, and drives the session's player in process.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.media3.common.Player
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class MediaSession private constructor(val player: Player) {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }

    class ControllerInfo internal constructor()

    var released = false; private set
    fun release() { released = true }
}

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running[javaClass.name] = this
    }

    override fun onDestroy() {
        running.remove(javaClass.name, this)
        super.onDestroy()
    }

    private fun attach(base: Context) = attachBaseContext(base)

    internal companion object {
        val running = mutableMapOf<String, MediaSessionService>()

        // The running service of that name, or a new one, created and attached as on bind.
        fun sessionFor(context: Context, component: ComponentName): MediaSession? {
            val service = running[component.className]
                ?: (Class.forName(component.className, true, context.classLoader)
                    .getDeclaredConstructor().newInstance() as MediaSessionService)
                    .also { it.attach(context.applicationContext); it.onCreate() }
            return service.onGetSession(MediaSession.ControllerInfo())
        }
    }
}

class SessionToken(val context: Context, val componentName: ComponentName)

class MediaController private constructor(private val player: Player) : Player by player {
    private val mine = mutableListOf<Player.Listener>()

    override fun addListener(listener: Player.Listener) { mine += listener; player.addListener(listener) }

    // Disconnects this controller; the session's player stays with its service.
    override fun release() { mine.forEach { player.removeListener(it) }; mine.clear() }

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> {
            val session = runCatching { MediaSessionService.sessionFor(context, token.componentName) }
            val player = session.getOrNull()?.takeUnless { it.released }?.player
                ?: return Futures.immediateFailedFuture(
                    IllegalStateException("no session", session.exceptionOrNull()))
            return Futures.immediateFuture(MediaController(player))
        }
    }

    companion object {
        fun releaseFuture(future: ListenableFuture<out MediaController>) {
            if (!future.isDone) { future.cancel(true); return }
            runCatching { Futures.getDone(future) }.getOrNull()?.release()
        }
    }
}
