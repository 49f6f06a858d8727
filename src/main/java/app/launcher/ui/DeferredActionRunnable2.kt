/*
 * Runs one of four jobs chosen by kind: refresh and post a journey stats snapshot, attach a view
 * to the hub settings panel, invoke an AcAction with a JSON payload, or drain a SafeRunner's queue
 * before running an ExecutionRequest. target and extra are cast to the types each kind expects, so
 * a mismatched pair throws ClassCastException only when run() executes, not at construction.
 */
package app.launcher.ui

import android.view.View
import app.callback.AcAction
import app.concurrent.SafeRunner
import app.dock.pip.ActionLambda
import com.fenvevia.qiangu.launcher.journey.JourneyStatsRepository
import org.json.JSONObject

class DeferredActionRunnable2(
    private val kind: Int,
    private val target: Any,
    private val extra: Any?,
    private val flag: Boolean
) : Runnable {

    /**
     * Shortcut for kind 1: the panel, view and flag reach attachView unchanged.
     */
    constructor(owner: HubSettingsPanel, view: View?, flag: Boolean) :
            this(1, owner, view, flag)

    override fun run() {
        when (kind) {
            0 -> {
                val owner = target as JourneyStatsPanel
                val root = extra as View
                // Does nothing once the panel is inactive, for example when it closed before this
                // ran.
                if (!owner.active) {
                    return
                }
                val shouldRefresh = flag
                val activity = owner.host
                if (shouldRefresh) {
                    JourneyStatsRepository.requestRefresh(activity.applicationContext)
                }
                // The snapshot is read on the calling thread and only the UI update is posted to
                // the host.
                val snapshot = JourneyStatsRepository.readSnapshot(activity.applicationContext)
                activity.postToUi(
                    ActionLambda(owner, root, snapshot, 8)
                )
            }
            1 -> {
                (target as HubSettingsPanel).attachView(extra as View?, flag)
            }
            2 -> {
                (target as AcAction).invoke(flag, extra as JSONObject)
            }
            else -> {
                val runner = target as SafeRunner
                val current = flag
                val request = extra as ExecutionRequest
                try {
                    // A stopped runner aborts here unless flag is true, which lets a run marked
                    // current go through after stop.
                    synchronized(runner.lock) {
                        if (runner.stopped && !current) {
                            return
                        }
                    }
                    while (true) {
                        // Only the poll holds the lock; each task runs outside it, so other
                        // threads can add work meanwhile, and the loop ends when poll returns
                        // null.
                        val next = synchronized(runner.lock) { runner.queue.poll() } ?: break
                        next.run()
                    }
                    // The request runs last, after every task that was queued ahead of it.
                    request.run()
                } catch (e: Exception) {
                    // Any Exception from a queued task or the request ends the drain; tasks not
                    // yet polled stay queued.
                    runner.reportError(e)
                }
            }
        }
    }
}
