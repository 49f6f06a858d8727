/*
 * Handles touches on a toggle owned by ViewToggleController. The numbers are MotionEvent actions:
 * 0 down, 1 up, 2 move, 3 cancel. A down press, when the vehicle check passes and the last state
 * is known, shows the opposite state and records the target and time. It then posts
 * revertRunnable. Lifting, cancelling or moving outside the view calls cancelRevert. Every event
 * is consumed while the controller is enabled.
 */
package app.launcher.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

class PanelTouchListener(
    private val panelController: ViewToggleController,
    private val panelRoot: View
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val self = panelController
        val root = panelRoot
        if (!self.enabled) {
            return false
        }
        if (self.scheduled) {
            when (event.getActionMasked()) {
                1 -> {
                    self.cancelRevert()
                }
                2 -> {
                    // isInside is called with v!!, so this listener needs a non-null view.
                    if (!ViewToggleController.isInside(v!!, event)) {
                        self.cancelRevert()
                    }
                }
                3 -> {
                    self.cancelRevert()
                }
            }
        } else {
            when (event.getActionMasked()) {
                0 -> {
                    if (!self.enabled || self.busy) {
                        return false
                    }
                    if (ReadyToastHelper.checkVehicleReady(self.activity)) {
                        // With no known last state the press is ignored and not consumed.
                        val last = self.lastState ?: return false
                        self.checked = !last
                        // cancelRevert is called before the new schedule is set up and
                        // revertRunnable is posted.
                        self.cancelRevert()
                        self.scheduled = true
                        self.pendingTarget = root
                        self.lastUpdate = SystemClock.uptimeMillis()
                        self.updateLabel()
                        self.activity.uiHandler.post(self.revertRunnable)
                    }
                }
                1 -> {
                    self.cancelRevert()
                }
                2 -> {
                    if (!ViewToggleController.isInside(v!!, event)) {
                        self.cancelRevert()
                    }
                }
                3 -> {
                    self.cancelRevert()
                }
            }
        }
        return true
    }
}
