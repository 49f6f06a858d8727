package app.launcher.ui

import android.widget.TextView
import app.apps.SnapshotOk

/**
 * Shows the activation state just read off the UI thread in the status lines (status, SN, VIN,
 * MAC, ...) of the settings hub, the same way the deferred status refresh does.
 */
class TrackLinesUpdate(
    private val controller: DeskPanelController,
    private val state: Any?,
    private val statusLine: TextView,
    private val snLine: TextView?,
    private val vinLine: TextView?,
    private val macLine: TextView?,
    private val extraLine: TextView?,
) : Runnable {
    override fun run() {
        // Only a SnapshotOk activation state carries a membership snapshot; any other shows as off.
        controller.updateStatusText(statusLine, snLine, vinLine, macLine, extraLine, (state as? SnapshotOk)?.snapshot)
    }
}
