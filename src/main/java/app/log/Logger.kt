package app.log

import android.util.Log

/**
 * The launcher's one log front: plain messages go out under the "Launcher" tag, tagged ones under
 * their own tag. `instance` is the same object for callers that hold it as a value.
 */
object Logger {

    private const val TAG = "Launcher"

    @JvmStatic
    val instance: Logger
        get() = this

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, message: String, t: Throwable? = null) {
        Log.d(tag, message, t)
    }

    /** The message is only built when debug logging for [tag] is on. */
    @JvmStatic
    @JvmOverloads
    fun d(tag: String, t: Throwable? = null, message: () -> String) {
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, message(), t)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun i(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    @JvmOverloads
    fun w(message: String, t: Throwable? = null) {
        Log.w(TAG, message, t)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, message: String, t: Throwable? = null) {
        Log.w(tag, message, t)
    }

    @JvmStatic
    @JvmOverloads
    fun warn(message: String, t: Throwable? = null) {
        Log.w(TAG, message, t)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun e(message: String, t: Throwable? = null) {
        Log.e(TAG, message, t)
    }

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun log(t: Throwable) {
        Log.w(TAG, t.message ?: t.javaClass.name, t)
    }

    /** Boot and startup steps, kept apart under their own tag so one filter shows the whole chain. */
    @JvmStatic
    fun flow(message: String) {
        Log.i("$TAG.flow", message)
    }

    /** Logs "[label] took N ms" only when [elapsedMs] reached [thresholdMs]. */
    @JvmStatic
    fun logIfSlow(elapsedMs: Long, thresholdMs: Long, tag: String, label: String) {
        if (elapsedMs >= thresholdMs) Log.w("$TAG.$tag", "$label took ${elapsedMs}ms")
    }
}
