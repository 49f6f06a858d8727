/*
 * Runs the cleanup for one of three dialogs when it is dismissed, with mode choosing how the three
 * untyped values are cast and used. Mode 0 closes an import controller's child dialog and releases
 * the wallpaper controller's dialog slot. Mode 1 either re-arms or cancels a desk panel's timed
 * action for a payment order. Any other mode finishes an ask on the engine unless the request was
 * handed to a worker.
 */
package app.launcher.ui

import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.apps.PayCreateResult
import app.solvivia.DoorLiveState
import app.solvivia.SolviViaEngine
import kotlin.jvm.internal.Ref

/**
 * Dialog onDismiss handler; [mode] selects which dialog's cleanup runs.
 */
class DismissCallback(
    val first: Any,
    val second: Any,
    val third: Any,
    val mode: Int
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        when (mode) {
            0 -> {
                val adapter = first as Ref.ObjectRef<ImportDialogController>
                val controller = second as DynamicWallpaperController
                val content = third as AppDialog
                // The controller is read through the ref at dismiss time, so whatever was stored
                // there last is the one cleaned up.
                val import = adapter.element
                import.childDialog?.dismiss()
                import.childDialog = null
                // Identity check: the slot is cleared only if it still holds this dialog, so a
                // newer dialog stored there meanwhile is kept.
                if (controller.alertDialog === content) {
                    controller.alertDialog = null
                }
            }
            1 -> {
                val controller = first as DeskPanelController
                val railView = second as View
                val order = third as PayCreateResult
                controller.cancelPendingTimeout()
                // The flag is read and then reset, so each dismissal consumes one pass's change
                // marker.
                val changed = controller.changedThisPass
                controller.changedThisPass = false
                if (!changed) {
                    controller.scheduleTimedAction(railView, order.outTradeNo, order.expireMinutes)
                } else {
                    // Drop the pending hide callback instead of rescheduling.
                    controller.hideRunnable?.let { controller.handler?.removeCallbacks(it) }
                    controller.hideRunnable = null
                }
            }
            else -> {
                val handedToWorker = first as Ref.BooleanRef
                val rule = second as DoorLiveState
                val context = third as Context
                // The ask is finished here only if ownership did not move to a worker; otherwise
                // the worker is left to end it.
                if (!handedToWorker.element) {
                    SolviViaEngine.finishAsk(context, rule)
                }
            }
        }
    }
}
