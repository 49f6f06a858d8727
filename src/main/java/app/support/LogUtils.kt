package app.support

import android.util.Log

/** Logging with the message joined from parts. */
object LogUtils {
    /** Logs [prefix] followed by [detail] (nothing when null) as a warning under [tag]. */
    fun logJoined(prefix: String, detail: String?, tag: String) {
        Log.w(tag, prefix + (detail ?: ""))
    }
}
