/*
 * Receives the result of one of two asynchronous steps of the hub settings panel, selected by
 * kind. Kind 0 takes a Boolean from an online check and reports it. Any other kind takes the
 * ActivityInfo of the app picked for boot launch and stores it. Both paths work through the
 * screen's activity and end by refreshing panel views bound to anchorView.
 */
package app.launcher.ui

import android.content.pm.ActivityInfo
import android.view.View
import app.boot.BootLaunchAppTask
import app.callback.ResultCallback
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Lambda

final class BootAppSelectionCallback(
    private val screen: HubSettingsPanel,
    private val anchorView: View,
    private val kind: Int
) : Lambda<Any?>(1), ResultCallback {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val success = p1 as Boolean
                // The checking flag is cleared before the liveness check, so it is reset whether
                // or not the toast shows.
                screen.checking = false
                val activity = screen.activity
                if (activity.isAlive()) {
                    val resId = if (success) R.string.stage_online_check_updated else R.string.stage_online_check_unchanged
                    AppToast.show(activity, false, resId)
                    if (screen.isDialogShowing()) screen.updateLastSyncTime(anchorView)
                }
                return Unit
            }
            else -> {
                val info = p1 as ActivityInfo
                val bootPackage = BootLaunchAppTask.getBootPackage(screen.activity)
                val activity = screen.activity
                // This is computed from the previously stored package before it is overwritten
                // below. If that package was missing or not launchable, the feature is switched on
                // and notified.
                val alreadyEnabled = bootPackage != null && BootLaunchAppTask.isPackageLaunchable(activity, bootPackage)
                val packageName = info.packageName
                val trimmed = packageName.trim()
                // Only the trimmed value is compared. For example, " com.fenvevia.mediacenter" is
                // stored as the shared token, while any other name is stored untrimmed.
                val normalized = if (trimmed == "__vehicle_multimedia__" || trimmed == "com.fenvevia.mediacenter") "__vehicle_multimedia__" else packageName
                // The package and the enabled flag are written by two separate apply() calls.
                activity.prefs().edit().putString("boot_launch_app_package", normalized).apply()
                if (!alreadyEnabled) {
                    activity.prefs().edit().putBoolean("boot_launch_app_enabled", true).apply()
                    BootLaunchAppTask.onSettingsChanged(activity, true)
                }
                screen.bindBootLaunchApp(anchorView)
                return Unit
            }
        }
    }
}
