package app.trace

import android.os.Handler
import android.os.Looper

/** The side jobs that start once the desktop is ready (equalizer, gear voice, automations, ...). */
object DesktopReadyBypass {
    /** Latched when the side jobs were dispatched in this boot round. */
    @JvmField val started = java.util.concurrent.atomic.AtomicBoolean(false)
    @JvmField val handler = Handler(Looper.getMainLooper())
}
