package app.launcher.ui

import app.statusbar.PhoneStateMonitor
import app.statusbar.StatusBarCover
import com.fenvevia.qiangu.launcher.R

/**
 * The end of a phone-state permission request made from the status-bar page. [token] is the
 * request's expectedRequestCode: an answer to an older request changes nothing. Kind 0 (granted)
 * starts the phone-state feed of the status bar; kind 1 (denied) says why the permission is needed.
 */
class PhoneStatePermissionCallback(
    private val token: Int,
    private val owner: HubSettingsPanel,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        if (owner.expectedRequestCode != token) return
        val activity = owner.activity
        if (!activity.isAlive()) return
        when (kind) {
            0 -> {
                PhoneStateMonitor.start(activity)
                StatusBarCover.scheduleRetry()
                owner.refreshCards()
            }
            else -> ToastHelper.showResource(activity, false, R.string.permission_phone_state_desc)
        }
    }
}
