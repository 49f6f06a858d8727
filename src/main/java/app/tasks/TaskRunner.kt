package app.tasks

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Runs UI work on a handler and falls back when it throws or cannot be queued. */
object TaskRunner {

    /**
     * Runs [task] on [handler] (inline when already on its thread). When it throws, or the handler
     * refuses it, [onFailure] gets the context instead.
     */
    fun runWithFallback(context: Context, handler: Handler, onFailure: (Context) -> Unit, task: () -> Any?) {
        val guarded = Runnable {
            try {
                task()
            } catch (t: Throwable) {
                Log.w("TaskRunner", "task failed, fallback", t)
                onFailure(context)
            }
        }
        if (handler.looper == Looper.myLooper()) {
            guarded.run()
        } else if (!handler.post(guarded)) {
            onFailure(context)
        }
    }
}
