package app.starter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

/** Starts one of the launcher's activities from any context, with a fallback when that fails. */
object ActivityStarter {
    /**
     * Starts [target] in a new task. When the start throws, [fallback] gets the context and
     * target; otherwise [onLaunched] runs once the start was handed to the system.
     */
    fun start(
        context: Context,
        target: Class<out Activity>,
        fallback: (Context, Class<out Activity>) -> Unit,
        onLaunched: () -> Unit,
    ) {
        val intent = Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val started = runCatching { context.startActivity(intent) }
        if (started.isFailure) {
            Log.w("ActivityStarter", "start ${target.simpleName} failed", started.exceptionOrNull())
            fallback(context, target)
            return
        }
        onLaunched()
    }
}
