package app.settings

import android.content.Context
import app.apps.HeartbeatManager
import app.launcher.BackgroundTasks

/**
 * The hub's online check (kind 1): the membership status is fetched from the server off the UI
 * thread, and [callback] gets whether an answer came back, on the main thread and only while this
 * is still the latest request.
 */
class BackgroundTask(
    private val requestId: Int,
    private val context: Context,
    private val callback: (Any?) -> Any?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        val updated = runCatching { HeartbeatManager.fetchHeartbeat(context.applicationContext) != null }
            .getOrDefault(false)
        BackgroundTasks.mainHandler.post {
            if (requestId == BackgroundTasks.requestCounter.get()) {
                callback(updated)
            }
        }
    }
}
