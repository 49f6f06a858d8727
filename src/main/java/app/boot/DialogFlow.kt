package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The return-to-desktop step of a flow such as the boot auto-launch ("boot-app"): brings the
 * desktop to the front unless the flow was cancelled by [cancel] or its own checks say it is
 * stale, and reports whether the desktop came up.
 */
object DialogFlow {
    val mainHandler = Handler(Looper.getMainLooper())
    // One token per tag; cancel bumps it so a launch posted earlier finds it changed.
    val tokens = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * [attempt] counts from 1; [lastAttempt] launches the desktop when it is not running (earlier
     * attempts only move a running one to the front). [isCurrent] and [isCancelled] are asked on
     * the main thread right before the move; [onResult] gets whether the desktop came up.
     */
    fun launch(
        context: Context,
        attempt: Int,
        lastAttempt: Boolean,
        tag: String,
        isCurrent: () -> Any?,
        isCancelled: () -> Any?,
        onResult: (Boolean) -> Any?,
    ) {
        val appContext = context.applicationContext
        val token = tokens.getOrPut(tag) { AtomicInteger() }.get()
        mainHandler.post {
            if (tokens[tag]?.get() != token) return@post
            if (isCancelled() == true || isCurrent() != true) {
                Log.i("DialogFlow", "$tag: stale, attempt=$attempt")
                return@post
            }
            val activity = LauncherHelper.mainActivityRef?.get()
            val shown = MainActivityLauncher.moveToFrontOrLaunch(activity, appContext, lastAttempt)
            Log.i("DialogFlow", "$tag: desktop attempt=$attempt shown=$shown")
            onResult(shown)
        }
    }

    /** Drops every launch of [tag] that has not run yet. */
    fun cancel(tag: String) {
        tokens.getOrPut(tag) { AtomicInteger() }.incrementAndGet()
    }
}
