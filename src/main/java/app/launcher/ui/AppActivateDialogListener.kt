/*
 * Handles the confirm button of the app activation dialog: it normalizes the typed code, refuses
 * an empty one and lets only one activation run at a time on a background daemon thread. The
 * shared AtomicBoolean is the in-flight flag, claimed here and passed with the dialog, rail view
 * and index to the BackgroundTask that thread runs.
 */
package app.launcher.ui

import com.fenvevia.qiangu.launcher.R
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import app.apps.HeartbeatManager
import app.localmusic.BackgroundTask
import java.util.concurrent.atomic.AtomicBoolean

class AppActivateDialogListener(
    private val input: EditText,
    private val owner: HubSettingsPanel,
    private val submitting: AtomicBoolean,
    private val railView: View,
    private val index: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Null text becomes an empty string before normalizing, so a blank field ends at the
        // empty-code toast below.
        val code = HeartbeatManager.normalizeActivationCode(input.text?.toString().orEmpty())
        val activity = owner.activity
        if (code.isEmpty()) {
            ToastHelper.showResource(activity, false, R.string.nav_hub_apps_activate_code_empty)
            return
        }
        // compareAndSet checks and claims the flag in one step, so a second tap while a submission
        // is in flight only shows the toast and starts no thread.
        if (!submitting.compareAndSet(false, true)) {
            ToastHelper.showResource(activity, false, R.string.nav_hub_apps_activate_running)
            return
        }
        ToastHelper.showResource(activity, false, R.string.nav_hub_apps_activate_running)
        try {
            Thread(
                BackgroundTask(
                    owner,
                    code,
                    submitting,
                    railView,
                    index,
                    dialog
                ), "AppHoutaiActivate"
            ).apply {
                // A daemon thread does not keep the process alive at exit.
                isDaemon = true
                start()
            }
        } catch (e: Throwable) {
            // The thread was never started, so the flag is released here; otherwise every later
            // activation would fail the compareAndSet above.
            submitting.set(false)
            ToastHelper.showResource(activity, false, R.string.nav_hub_apps_activate_failed)
        }
    }
}
