/*
 * Follows one system media session and hands its now-playing state to registered consumers as
 * MediaSnapshot values. init must run first: until it stores the app context, updateListening and
 * refreshSessions return at once. setEnabled, register and unregister all go through
 * updateListening, which adds the sessions listener only while the monitor is enabled and has at
 * least one consumer, and removes it otherwise. Each change in the session list goes through
 * onSessionsChanged: pick chooses a session, the controller callback moves to it, and publish
 * builds a snapshot. deliver drops a snapshot equal to the last one and passes any other to every
 * consumer.
 */
package media

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import app.PlaybackSource
import app.log.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Watches the system media sessions (through the notification-listener grant of
 * DeskMediaControllerService) and hands each change of the followed session to its consumers as a
 * [MediaSnapshot]. Runs on the main thread.
 */
object MediaSessionMonitor {
    /**
     * getActiveSessions and the listener registration name this component; without
     * notification-listener access the system throws SecurityException, which activeSessions and
     * updateListening catch.
     */
    private const val LISTENER_SERVICE = "com.fenvevia.qiangu.launcher.DeskMediaControllerService"
    /**
     * Sessions from these packages are published as PlaybackSource.VehicleMedia; sessions from any
     * other package are published as ThirdParty.
     */
    private val VEHICLE_PACKAGES = setOf("__vehicle_multimedia__", "com.fenvevia.mediacenter")

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Callbacks are matched by identity. A copy-on-write list lets deliver iterate while a
     * callback registers or unregisters.
     */
    private val consumers = CopyOnWriteArrayList<Pair<(MediaSnapshot) -> Unit, MediaConsumer>>()
    private var appContext: Context? = null
    private var enabled = false
    /**
     * Whether the sessions listener is added now, so that each add or remove happens once per
     * change of the wanted state.
     */
    private var listening = false
    private var controller: MediaController? = null

    /**
     * The last snapshot delivered. deliver uses it to drop duplicates, and publishStopped uses it
     * to resend the track as stopped.
     */
    @Volatile var latestSnapshot: MediaSnapshot? = null
        private set

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { list -> onSessionsChanged(list.orEmpty()) }

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = publish()
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            // A paused session gives way to another one that plays.
            if (state?.state != PlaybackState.STATE_PLAYING) refreshSessions() else publish()
        }
        override fun onSessionDestroyed() = refreshSessions()
    }

    fun init(context: Context) {
        // Only the first context is kept; later calls change nothing.
        if (appContext == null) appContext = context.applicationContext
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        updateListening()
    }

    fun register(callback: (MediaSnapshot) -> Unit, consumer: MediaConsumer) {
        if (consumers.none { it.first === callback }) consumers.add(callback to consumer)
        updateListening()
        // Posted, so the new consumer gets the last state after register returns, even if no
        // further change ever comes.
        latestSnapshot?.let { snapshot -> handler.post { callback(snapshot) } }
    }

    fun unregister(callback: (MediaSnapshot) -> Unit) {
        consumers.removeAll { it.first === callback }
        updateListening()
    }

    /** The followed session, looking it up once when the monitor is not running. */
    fun currentController(context: Context): MediaController? {
        controller?.let { return it }
        // With the monitor not running, this looks up a session once and registers no callback. It
        // returns null without listener access.
        return pick(activeSessions(context.applicationContext) ?: return null)
    }

    /** The session followed now, without looking one up; null while the monitor is not running. */
    fun followedController(): MediaController? = controller

    private fun manager(context: Context): MediaSessionManager? = context.getSystemService(MediaSessionManager::class.java)

    private fun activeSessions(context: Context): List<MediaController>? = try {
        manager(context)?.getActiveSessions(ComponentName(context.packageName, LISTENER_SERVICE))
    } catch (e: SecurityException) {
        // No notification-listener access yet: nothing can be watched.
        null
    }

    private fun updateListening() {
        val context = appContext ?: return
        val want = enabled && consumers.isNotEmpty()
        if (want == listening) return
        val manager = manager(context) ?: return
        if (want) {
            try {
                manager.addOnActiveSessionsChangedListener(sessionsListener, ComponentName(context.packageName, LISTENER_SERVICE), handler)
                // listening turns true only once the add succeeds. After a SecurityException it
                // stays false, so the next setEnabled or register tries again.
                listening = true
                // The current session is picked right away instead of waiting for the first
                // change.
                refreshSessions()
            } catch (e: SecurityException) {
                Logger.w("媒体会话监听未授权", e)
            }
        } else {
            // Errors from the removal are ignored so that the local state below still resets.
            // latestSnapshot is kept.
            runCatching { manager.removeOnActiveSessionsChangedListener(sessionsListener) }
            controller?.unregisterCallback(controllerCallback)
            controller = null
            listening = false
        }
    }

    private fun refreshSessions() {
        val context = appContext ?: return
        // Without access, activeSessions gives null, so the list is empty, the controller becomes
        // null and publishStopped runs.
        onSessionsChanged(activeSessions(context).orEmpty())
    }

    private fun onSessionsChanged(list: List<MediaController>) {
        val next = pick(list)
        // Comparing tokens keeps the callback on an unchanged session instead of registering it
        // twice. Two nulls count as equal.
        if (next?.sessionToken != controller?.sessionToken) {
            controller?.unregisterCallback(controllerCallback)
            controller = next
            next?.registerCallback(controllerCallback, handler)
        }
        // This runs even when the session is unchanged; deliver drops a result equal to the last
        // one.
        publish()
    }

    /** The playing session wins; otherwise the first (most recent) one. */
    private fun pick(list: List<MediaController>): MediaController? =
        list.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING } ?: list.firstOrNull()

    private fun publish() {
        val c = controller ?: return publishStopped()
        val metadata = c.metadata
        val state = c.playbackState
        val playing = state?.state == PlaybackState.STATE_PLAYING
        val pkg = c.packageName
        val info = MediaSnapshot.Info(
            title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE),
            artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST),
            album = metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM),
            packageName = pkg,
            isPlaying = state?.let { playing },
            durationMs = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
            positionMs = state?.position ?: 0L,
        )
        val source = if (pkg in VEHICLE_PACKAGES) PlaybackSource.VehicleMedia else PlaybackSource.ThirdParty
        deliver(MediaSnapshot(source, playing, info))
    }

    /** With no session left, the last track is handed on once more as no longer playing. */
    private fun publishStopped() {
        val last = latestSnapshot ?: return
        // If the last snapshot was already stopped, this copy equals it and deliver drops it, so
        // repeated stops are published once.
        deliver(last.copy(playing = false, metadata = last.metadata.copy(isPlaying = false)))
    }

    private fun deliver(snapshot: MediaSnapshot) {
        // Data-class equality covers positionMs, so any new position gives a new snapshot.
        if (snapshot == latestSnapshot) return
        // This is set before the callbacks run, so a callback that reads latestSnapshot sees the
        // new value.
        latestSnapshot = snapshot
        for ((callback, _) in consumers) {
            try {
                callback(snapshot)
            } catch (e: Throwable) {
                Logger.log(e)
            }
        }
    }
}
