/*
 * Refreshes the status in two steps. A mode 0 task runs a check, then posts a mode 1 task with the
 * boolean result as its flag to the activity's UI handler. That task redraws the status rows from
 * the cached status and passes the result to onDone. The constructors fix the mode, so a refresh
 * starts with the (refresh, host, onDone) form.
 */
package app.launcher.ui

import android.widget.TextView
import app.apps.HeartbeatManager
import app.apps.SnapshotOk

class DeferredStatusTask private constructor(
    val mode: Int,
    val host: DeskPanelController,
    val onDone: (Any?) -> Any?,
    val flag: Boolean,
) : Runnable {

    /**
     * Builds the mode 1 task, where the flag is the check result.
     */
    constructor(host: DeskPanelController, onDone: (Any?) -> Any?, build: Boolean) : this(1, host, onDone, build)

    /**
     * Builds the mode 0 task, where the flag picks which check runs.
     */
    constructor(refresh: Boolean, host: DeskPanelController, onDone: (Any?) -> Any?) : this(0, host, onDone, refresh)

    /**
     * Mode 0 checks the status off the UI thread and posts a mode 1 task with the result;
     * mode 1 refreshes the status rows and reports the result to onDone.
     */
    override fun run() {
        when (mode) {
            0 -> {
                val controller = host
                var result = false
                val activity = controller.activity
                val reviewIsActive = flag
                // A failed check leaves the result false.
                runCatching {
                    result = if (reviewIsActive) {
                        // Here only a SnapshotOk activation state counts as success.
                        HeartbeatManager.getActivationState(activity) is SnapshotOk
                    } else {
                        // Here any non-null heartbeat counts as success.
                        HeartbeatManager.fetchHeartbeat(activity) != null
                    }
                }
                val signed = result
                activity.uiHandler.post(DeferredStatusTask(controller, onDone, signed))
            }
            else -> {
                val controller = host
                val activity = controller.activity
                // A dead activity gets false without its views being touched.
                if (!activity.isAlive()) {
                    onDone(false)
                } else {
                    val root = controller.rootView
                    // With no root view the redraw is skipped, but the result is still reported.
                    if (root != null) {
                        val tvStatus = root.findViewById<TextView>(2131297926)
                        val tvSn = root.findViewById<TextView>(2131297927)
                        val tvVin = root.findViewById<TextView>(2131296524)
                        val tvMac = root.findViewById<TextView>(2131296522)
                        val tvAlbum = root.findViewById<TextView>(2131296525)
                        controller.updateStatusText(
                            tvStatus,
                            tvSn,
                            tvVin,
                            tvMac,
                            tvAlbum,
                            HeartbeatManager.readCachedStatus(activity),
                        )
                        controller.applyRowVisibility(root)
                    }
                    if (flag) {
                        onDone(true)
                    } else {
                        // A false result shows a toast before onDone gets false.
                        ToastHelper.showToast(activity, false, 2131821218)
                        onDone(false)
                    }
                }
            }
        }
    }
}
