package app.launcher.task

import android.os.Handler
import android.os.Looper

/** The main thread's handler, for work that must touch views. */
object MainThread {
    @JvmField val handler = Handler(Looper.getMainLooper())

    /** Queues [action] on the main thread; its result is dropped. */
    fun post(action: () -> Any?): Boolean = handler.post { action() }
}
