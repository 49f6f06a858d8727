package app.statusbar

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Passes the update broadcast ([app.music.MultiEventReceiver] type 1) to the listeners on the main
 * thread; [listenerCount] lets the receiver skip the work while nobody listens.
 */
object UpdateDispatcher {
    @JvmField val listenerCount = AtomicInteger(0)

    private val listeners = CopyOnWriteArrayList<Runnable>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addListener(listener: Runnable) {
        if (listeners.addIfAbsent(listener)) listenerCount.incrementAndGet()
    }

    fun removeListener(listener: Runnable) {
        if (listeners.remove(listener)) listenerCount.decrementAndGet()
    }

    fun dispatchUpdate() {
        for (listener in listeners) mainHandler.post(listener)
    }
}
