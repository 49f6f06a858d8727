package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.music.AppLabelFormatter

/**
 * Whether the nav bar's music card can show what plays: other apps' media sessions are readable
 * only while this app's notification listener is granted. The cards in
 * [PlaybackStateMonitor.listeners] hear when that changes.
 */
object MusicAvailability {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var appContext: Context? = null
    @Volatile private var lastAvailable: Boolean? = null

    fun register(listener: AvailabilityListener) {
        appContext = listener.owner.appContext
        val listeners = PlaybackStateMonitor.listeners
        synchronized(listeners) {
            if (!listeners.contains(listener)) listeners.add(listener)
        }
    }

    fun unregister(listener: AvailabilityListener) {
        val listeners = PlaybackStateMonitor.listeners
        synchronized(listeners) { listeners.remove(listener) }
    }

    fun isAvailable(): Boolean {
        val context = appContext ?: return false
        val available = AppLabelFormatter.isPlaybackAllowed(context)
        val previous = lastAvailable
        lastAvailable = available
        // A change seen by one caller is passed on to the registered cards.
        if (previous != null && previous != available) {
            mainHandler.post { PlaybackStateMonitor.notifyChanged() }
        }
        return available
    }
}

/** The nav-bar music cards that follow the music availability. */
object PlaybackStateMonitor {
    /** Callers hold the list's lock while they change it. */
    @JvmField val listeners = ArrayList<AvailabilityListener>()

    fun notifyChanged() {
        val snapshot = synchronized(listeners) { ArrayList(listeners) }
        for (listener in snapshot) listener.run()
    }
}

/** Refreshes its nav-bar music card when the music availability changes. */
class AvailabilityListener(@JvmField val owner: NavCardController) : Runnable {
    override fun run() {
        owner.refreshPlayback()
    }
}
