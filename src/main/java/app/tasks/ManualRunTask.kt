package app.tasks

import android.content.Context
import app.solvivia.ActionItem
import app.solvivia.SolviViaAct
import app.solvivia.SolviViaEngine

/**
 * A manual "run now" from the edit dialog: runs the steps on the engine thread with no gear
 * condition, then releases [SolviViaEngine.manualRunning] so the next manual run can start.
 */
class ManualRunTask(
    private val context: Context,
    private val steps: List<ActionItem>,
) : Runnable {
    override fun run() {
        try {
            SolviViaAct.runActions(context, steps, null, "manual", true)
        } finally {
            SolviViaEngine.manualRunning.set(false)
        }
    }
}
