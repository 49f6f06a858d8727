/*
 * Dispatches clicks from the hub settings panel to an action selected by kind, which is fixed when
 * the listener is built. Most kinds forward to the screen, a helper or a module, using
 * screen.activity as context. Several kinds repeat the same action. Kinds 0 and 17 and any
 * unlisted kind start an update check. Kinds 1 and 24 open navigation, and 2 and 25 mark the
 * navigation home as configured. Kinds 3 and 26 start one component, and 4 and 27 another. Kinds 9
 * and 22 open one dialog, and 10 and 23 another.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import app.apps.AppDialogAction
import app.boot.AppContextHolder
import app.boot.LauncherHelper
import app.boot.PermissionUtil
import app.dock.pip.DialogButtonListener
import app.launcher.nav.NavigationHelper
import app.localmusic.LocalMusicLauncher
import app.update.AppUpdateManager
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.gearvoice.GearVoiceModule

final class SettingsClickListener(
    private val kind: Int,
    private val screen: HubSettingsPanel
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val activity = screen.activity
                AppUpdateManager.checkAsync(activity, activity, true)
                return
            }
            1 -> {
                val activity = screen.activity
                // Navigation starts only when DialogHelper allows it for this activity; otherwise
                // the click does nothing.
                if (DialogHelper.canOpenNavigation(activity)) {
                    NavigationHelper.startNavHide(activity)
                }
                return
            }
            2 -> {
                val context: Context = screen.activity
                // apply() updates the in-memory prefs right away, so the refresh below already sees
                // the new value.
                context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("user_nav_home_configured", true).apply()
                screen.refreshNavHomeState()
                return
            }
            3 -> {
                // Starts an explicit component by package and class name, and kind 26 starts the
                // same one.
                DialogHelper.startComponent(screen.activity, "com.fenvevia.appstartmanagement", "com.fenvevia.appstartmanagement.frame.AppStartManagement")
                return
            }
            4 -> {
                DialogHelper.startComponent(screen.activity, "com.fenvevia.rapidmode", "com.fenvevia.rapidmode.RapidModeActivity")
                return
            }
            5 -> {
                // Kinds 5 to 8 each pass one AppContextHolder mode to setMode: ZH, EN, AR or
                // SYSTEM.
                screen.setMode(AppContextHolder.ZH)
                return
            }
            6 -> {
                screen.setMode(AppContextHolder.EN)
                return
            }
            7 -> {
                screen.setMode(AppContextHolder.AR)
                return
            }
            8 -> {
                screen.setMode(AppContextHolder.SYSTEM)
                return
            }
            9 -> {
                screen.showWarningDialog()
                return
            }
            10 -> {
                screen.showCacheDialog()
                return
            }
            11 -> {
                // null is passed as the second argument here, and also for the app list in kind
                // 12.
                LauncherHelper.openSourceOfTruthWallpaperPicker(screen.activity, null)
                return
            }
            12 -> {
                LauncherHelper.openAppList(screen.activity, null)
                return
            }
            13 -> {
                val activity = screen.activity
                // The all-granted toast shows only when requestMissing returns false, and a true
                // result shows nothing here.
                if (!PermissionUtil.requestMissing(activity)) {
                    AppToast.show(activity, false, R.string.toast_all_permissions_granted)
                }
                return
            }
            14 -> {
                // Kinds 14 and 15 open the same theme schedule dialog and differ only in the flag:
                // true here, false in kind 15.
                screen.showThemeScheduleDialog(true)
                return
            }
            15 -> {
                screen.showThemeScheduleDialog(false)
                return
            }
            16 -> {
                val activity = screen.activity
                // If setup is already complete, the click only shows a toast. Otherwise a prompt
                // offers to start setup now or later.
                if (SetupState.isComplete(activity)) {
                    AppToast.show(activity, false, R.string.toast_setup_already_done)
                } else {
                    val confirm = DialogCallbacks.CONFIRM
                    val cancel = DialogCallbacks.CANCEL
                    val title = activity.getString(R.string.setup_prompt_title)
                    val message = activity.getString(R.string.setup_prompt_message)
                    val level = MessageLevel.INFO
                    val positiveText = activity.getString(R.string.setup_prompt_confirm)
                    // The confirm button runs an AppDialogAction of kind 7 built on CONFIRM. The
                    // later button runs a DialogButtonListener of kind 1 built on CANCEL.
                    DialogHelper.showDialog(
                        activity, title, message, null, level, positiveText,
                        AppDialogAction(confirm, activity, 7), activity.getString(R.string.action_later),
                        DialogButtonListener(1, cancel)
                    )
                }
                return
            }
            17 -> {
                val activity = screen.activity
                AppUpdateManager.checkAsync(activity, activity, true)
                return
            }
            18 -> {
                // Kinds 18, 19 and 20 each call one GearVoiceModule test playback: gear, park and
                // AVH.
                GearVoiceModule.playTestGear(screen.activity)
                return
            }
            19 -> {
                GearVoiceModule.playTestPark(screen.activity)
                return
            }
            20 -> {
                GearVoiceModule.playTestAvh(screen.activity)
                return
            }
            21 -> {
                // Opens local music with the flag set to false, and no other kind calls this
                // launcher.
                LocalMusicLauncher.launch(screen.activity, false)
                return
            }
            22 -> {
                screen.showWarningDialog()
                return
            }
            23 -> {
                screen.showCacheDialog()
                return
            }
            24 -> {
                val activity = screen.activity
                if (DialogHelper.canOpenNavigation(activity)) {
                    NavigationHelper.startNavHide(activity)
                }
                return
            }
            25 -> {
                val context: Context = screen.activity
                // This is the same preference write and state refresh as kind 2.
                context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("user_nav_home_configured", true).apply()
                screen.refreshNavHomeState()
                return
            }
            26 -> {
                DialogHelper.startComponent(screen.activity, "com.fenvevia.appstartmanagement", "com.fenvevia.appstartmanagement.frame.AppStartManagement")
                return
            }
            27 -> {
                DialogHelper.startComponent(screen.activity, "com.fenvevia.rapidmode", "com.fenvevia.rapidmode.RapidModeActivity")
                return
            }
            else -> {
                // Any kind not listed above, including a negative one, lands here and starts the
                // update check like kinds 0 and 17.
                val activity = screen.activity
                AppUpdateManager.checkAsync(activity, activity, true)
                return
            }
        }
    }
}
