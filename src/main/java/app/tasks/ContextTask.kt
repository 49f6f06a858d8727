package app.tasks

import android.content.Context
import app.dispatch.TaskDispatcher
import app.statusbar.StatusBarCover

/**
 * Posted work on a context, picked by [kind]: 10 applies the status-bar cover again after its
 * items changed, 24 re-evaluates the theme schedule for the broadcast in [payload].
 */
class ContextTask(private val context: Context, private val kind: Int, private val payload: Any? = null) : Runnable {
    override fun run() {
        when (kind) {
            10 -> StatusBarCover.applyPolicyNow(context)
            24 -> TaskDispatcher(context, 24, payload).run()
        }
    }
}
