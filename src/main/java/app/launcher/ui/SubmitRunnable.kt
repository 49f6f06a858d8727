/*
 * Completes a submit request. It clears the submitting flag and then, if the activity is ready,
 * shows the message. On success it also refreshes the navigation items, syncs background state,
 * dismisses the dialog and may run a pending follow-up. requestId is compared with
 * panel.endTimeIndex, so only the latest request clears or takes panel.pendingRequest.
 */
package app.launcher.ui

import android.content.DialogInterface
import android.view.View
import app.apps.BackgroundRefresher
import app.apps.LicenseManager
import java.util.concurrent.atomic.AtomicBoolean

class SubmitRunnable(
    private val submitting: AtomicBoolean,
    private val panel: HubSettingsPanel,
    private val msg: String,
    private val succeeded: Boolean,
    private val railView: View,
    private val requestId: Int,
    private val dialog: DialogInterface
) : Runnable {

    override fun run() {
        // The flag is cleared before any check, even when the activity is gone, so a later submit
        // is not left blocked.
        submitting.set(false)
        val activity = panel.activity
        if (!activity.isReady()) {
            if (requestId == panel.endTimeIndex) {
                panel.pendingRequest = null
            }
        } else {
            ToastHelper.show(activity, msg, false)
            if (succeeded) {
                panel.refreshNavItems(railView)
                BackgroundRefresher.syncStateOnMain(activity)
                val current = panel.endTimeIndex
                // Only the latest request takes over the pending follow-up
                val valueOrNull = if (requestId == current) panel.pendingRequest else null
                if (requestId == current) panel.pendingRequest = null
                dialog.dismiss()
                // The follow-up runs only after the dialog is dismissed and only while the app is
                // unlocked; otherwise it is dropped, since pendingRequest was already cleared
                // above.
                if (LicenseManager.isAppUnlocked(activity) && valueOrNull != null) {
                    @Suppress("UNCHECKED_CAST")
                    (valueOrNull as () -> Any?).invoke()
                }
            }
        }
    }
}
