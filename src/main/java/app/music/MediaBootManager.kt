package app.music

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.boot.DeskMediaController

object MediaBootManager {
    /**
     * Queued boot tries carry the value they were created with and give up once it differs.
     */
    var generation: Int = 0
    val mainHandler: Handler =
        Handler(Looper.getMainLooper())
    val pendingTasks = ArrayList<Runnable>(3)

    fun applyNow(context: Context, source: PanelType): Boolean {
        val ret = DeskMediaController(context.applicationContext)
            .enterWithSource(source.sourceId)
        // Only a return code of 0 counts as success.
        val ok = ret == 0
        Log.i("MediaBootSource", "applyNow source=${source.label} ret=${ret} ok=$ok")
        return ok
    }

    /**
     * Enters the saved boot media source once the desktop is up. The vehicle's media side can come
     * up late, so three tries are queued (at once, after 3 s and after 8 s); the first that
     * succeeds cancels the others.
     */
    fun scheduleBootApply(context: Context) {
        cancelPending()
        val appContext = context.applicationContext
        for ((attempt, delayMs) in longArrayOf(0L, 3_000L, 8_000L).withIndex()) {
            val task = TaskRunnable(generation, appContext, attempt)
            pendingTasks.add(task)
            mainHandler.postDelayed(task, delayMs)
        }
    }

    // A new generation makes still-queued boot attempts give up
    fun cancelPending() {
        generation += 1
        for (runnable in pendingTasks) mainHandler.removeCallbacks(runnable)
        pendingTasks.clear()
    }
}
