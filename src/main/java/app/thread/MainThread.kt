package app.thread

import android.os.Handler
import android.os.Looper

/** The main thread's handler, for work posted from background threads. */
object MainThread {
    @JvmField val handler = Handler(Looper.getMainLooper())
}
