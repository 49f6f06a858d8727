/*
 * Runs the launcher's first-launch flow. checkSetupState settles overlay permission and an
 * early-ready flag before letting the shell start. advanceSetup walks a guide whose current step
 * lives in the post_shell_guide_step preference: step 1 asks for local ADB authorization, step 2
 * shows a virtual key console prompt, step 3 asks for the home launcher, and step 4 or any other
 * value finishes through completeWizard. Each dialog sets in-memory flags that stop re-entry, and
 * each exit writes the next step and calls advanceSetup again, so the flow chains itself while
 * progress survives in preferences.
 */
package app.launcher.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import app.apps.LicenseManager
import app.apps.LicenseVerifier
import app.boot.CoreConnector
import app.boot.LauncherSystemBars
import app.boot.MainActivityLauncher
import app.boot.NavBarBootCoordinator
import app.boot.VehicleControlGate
import app.dispatch.MathUtils
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

class FirstLaunchSetup(
    val activity: MainActivity,
    private val activityProvider: () -> DeskPanelController,
    val adbStatusProvider: () -> LocalAdbAuthorizer,
) {
    /**
     * Consulted at the start of every checkSetupState pass, before any preference is read.
     */
    private val overlayGate = AlertDialogController(activity)
    /**
     * Set while the overlay permission notice is up, so repeated checkSetupState passes show it
     * only once; cleared on dismiss or when no dialog could be shown.
     */
    var overlayNoticeShown = false
    /**
     * Keeps the delayed startShell post to one per instance; nothing here clears it.
     */
    var launcherDelayScheduled = false
    /**
     * True while a guide dialog is up; advanceSetup returns at once when it is set, so re-entry
     * from timers or listeners cannot stack dialogs.
     */
    var dialogShowing = false
    /**
     * Marks the step 2 console prompt as up, so it is not shown a second time before its dismiss.
     */
    var adbPromptShown = false
    /**
     * Set for one second after the home launcher picker closes without a result, holding step 3
     * back so its dialog does not reopen immediately.
     */
    var step3Blocked = false
    /**
     * Stops advanceSetup when true; this class only reads it, and the step 3 dismiss listener
     * clears dialogShowing while it is set.
     */
    var suspended = false

    fun scheduleGuideStep() {
        if (activity.prefs().getBoolean("first_launch_setup_complete", false)) return
        // Once setup is complete this does nothing. Without the stored local_adb_authorized flag,
        // the stored step is reset to 1 whatever it was, and the guide starts 1.2 seconds later on
        // the activity handler.
        if (!isAdbAuthorized()) setGuideStep(1)
        activity.handler.postDelayed({ advanceSetup() }, 1200L)
    }

    fun advanceSetup() {
        // Re-entry while a dialog is up, while the step 2 prompt is pending or while the flow is
        // suspended ends here with no side effects.
        if (dialogShowing || adbPromptShown || suspended) return
        // A running authorization request of the authorizer holds the guide without changing the
        // stored step; its answer goes on.
        if (adbStatusProvider.invoke().isAuthorized()) return
        if (activity.prefs().getBoolean("first_launch_setup_complete", false)) return

        // A missing or non-positive step becomes 1 and is stored. For example, markEarlyReady
        // writes 0, so the next pass after it starts at step 1.
        val step = activity.prefs().getInt("post_shell_guide_step", 0).let { s ->
            if (s <= 0) { setGuideStep(1); 1 } else s
        }

        when (step) {
            1 -> {
                // With ADB already authorized, nav and accessibility are enabled and the guide
                // moves to step 2 within the same call.
                if (isAdbAuthorized()) {
                    enableNavAndAccessibility("adb-step-already")
                    setGuideStep(2)
                    advanceSetup()
                    return
                }
                if (!dialogShowing) {
                    dialogShowing = true
                    val adb = adbStatusProvider.invoke()

                    // This is the common exit for every step 1 outcome, whether authorized,
                    // declined or failed; the next step is always 3.
                    // The step 1 dialog is done with, so the next step may show its own.
                    val finish: () -> Unit = { dialogShowing = false; setGuideStep(3); advanceSetup() }
                    // Records the authorization in the authorizer and in preferences, starts its
                    // engine, then leaves step 1 through finish.
                    val markAuth = {
                        adb.setAuthorized()
                        adb.initEngine()
                        activity.prefs().edit().putBoolean("local_adb_authorized", true).apply()
                        finish()
                    }
                    // Used after the wireless password input: it moves on only when the authorizer
                    // reports authorized, and does nothing otherwise.
                    val tryAdvance: () -> Unit = {
                        if (adb.isAuthorized()) finish()
                    }
                    val failFallback: () -> Unit = { finish() }

                    // A flag already stored in the authorizer host's preferences counts as
                    // authorized and skips every dialog.
                    if (adb.host.prefs().getBoolean("local_adb_authorized", false)) {
                        markAuth()
                    } else if (!adb.authorizing) {
                        if (adb.isAuthorized()) {
                            finish()
                        } else if (AdbDeviceProbe.isAvailable(adb.host)) {
                            if (!adb.authorizing) {
                                if (adb.isAuthorized()) {
                                    finish()
                                } else {
                                    // Set before the dialog so the dismiss listener can tell an
                                    // unanswered close apart from Later. Later clears the flag
                                    // first, so it does not reach failFallback a second time.
                                    adb.authorizing = true

                                    // If showAlert returns null, no dialog is up, so the trailing
                                    // run clears authorizing and finishes step 1 at once instead
                                    // of stalling.
                                    DialogHelper.showAlert(
                                        adb.host,
                                        adb.host.getString(R.string.adb_dialog_title),
                                        adb.host.getString(R.string.adb_dialog_message),
                                        null,
                                        AlertLevel.INFO,
                                        adb.host.getString(R.string.switch_connection_mode),
                                        { _, _ -> adb.startLocalAdbLongTask(true, onSuccess = markAuth, onFailure = finish) },
                                        adb.host.getString(R.string.button_later),
                                        { _, _ -> adb.authorizing = false; failFallback() },
                                        dialogWidth = adb.dialogWidth()
                                    )?.apply {
                                        // Closing the dialog while authorizing is still set clears
                                        // the flag and ends step 1 through the fallback.
                                        dismissListener = DialogInterface.OnDismissListener {
                                            if (adb.authorizing) {
                                                adb.authorizing = false
                                                failFallback()
                                            }
                                        }
                                    } ?: run { adb.authorizing = false; finish() }
                                }
                            }
                        } else {
                            // Same flag handling as the connection mode dialog: Later and an
                            // unanswered dismiss both clear the flag and finish step 1.
                            adb.authorizing = true

                            DialogHelper.showAlert(
                                adb.host,
                                adb.host.getString(R.string.adb_wireless_dialog_title),
                                adb.host.getString(R.string.adb_wireless_dialog_message),
                                null,
                                AlertLevel.INFO,
                                adb.host.getString(R.string.adb_wireless_dialog_confirm),
                                { _, _ -> adb.showAdbPasswordInput(onSuccess = tryAdvance, onFailure = finish) },
                                adb.host.getString(R.string.button_later),
                                { _, _ -> adb.authorizing = false; failFallback() },
                                dialogWidth = adb.dialogWidth()
                            )?.apply {
                                dismissListener = DialogInterface.OnDismissListener {
                                    if (adb.authorizing) {
                                        adb.authorizing = false
                                        failFallback()
                                    }
                                }
                            } ?: run { adb.authorizing = false; finish() }
                        }
                    }
                }
            }
            2 -> {
                // With vehicle control enabled, the console prompt is skipped and the guide goes
                // straight to step 3.
                if (VehicleControlGate.isEnabled(activity)) {
                    setGuideStep(3)
                    advanceSetup()
                    return
                }
                // An invalid license leaves the stored step unchanged and hands off to
                // LicenseManager.exitOnTamper.
                if (!LicenseVerifier.isValid(activity)) {
                    LicenseManager.exitOnTamper()
                    return
                }
                // The console prompt is shown only with a stored authorization; without it, step 3
                // follows.
                if (!isAdbAuthorized()) {
                    setGuideStep(3)
                    advanceSetup()
                    return
                }
                // Both flags are set together, and the dismiss listener or the null-dialog
                // fallback clears both.
                if (!dialogShowing && !adbPromptShown) {
                    dialogShowing = true
                    adbPromptShown = true
                    DialogHelper.showAlert(
                        activity,
                        activity.getString(R.string.virtual_key_setup_title),
                        activity.getString(R.string.virtual_key_setup_console_body),
                        null,
                        AlertLevel.INFO,
                        activity.getString(R.string.virtual_key_setup_console_copied),
                        { _, _ ->
                            DebugLogCopier.copy(
                                activity,
                                SettingsActivity.DEBUG_LOG_TEMPLATE,
                                ToastHelper.MSG_COPIED_DEBUG_LOG
                            )
                        },
                        activity.getString(R.string.button_later),
                        { _, _ -> advanceSetup() }
                    )?.apply {
                        // The step moves to 3 here; re-entry goes on with the launcher step.
                        dismissListener = DialogInterface.OnDismissListener {
                            adbPromptShown = false
                            dialogShowing = false
                            setGuideStep(3)
                            advanceSetup()
                        }
                    } ?: run { adbPromptShown = false; dialogShowing = false }
                }
            }
            3 -> {
                // If the app is already the active home launcher, the wizard completes without
                // asking.
                if (MainActivityLauncher.isHomeLauncherActive(activity)) {
                    completeWizard()
                    return
                }
                // step3Blocked holds the prompt back during the one-second pause after the picker
                // closes.
                if (dialogShowing || step3Blocked) return
                dialogShowing = true

                // The hint button opens the picker, while Later and a null dialog both complete
                // the wizard without setting the default.
                DialogHelper.showAlert(
                    activity,
                    activity.getString(R.string.launcher_wizard_dialog_title),
                    activity.getString(R.string.launcher_wizard_dialog_message),
                    null,
                    AlertLevel.INFO,
                    activity.getString(R.string.launcher_wizard_dialog_hint),
                    { _, _ -> showHomeLauncherPicker() },
                    activity.getString(R.string.button_later),
                    { _, _ -> completeWizard() }
                )?.apply {
                    dismissListener = DialogInterface.OnDismissListener {
                        // dialogShowing is cleared here only while suspended; otherwise the flag
                        // stays set after this dialog closes.
                        if (suspended) {
                            dialogShowing = false
                        }
                    }
                } ?: run { dialogShowing = false; completeWizard() }
            }
            else -> completeWizard()
        }
    }

    fun checkSetupState() {
        // ensureReady is given a lambda that re-runs this method; while it reports not ready, this
        // pass stops before reading any preference.
        overlayGate.ensureReady { checkSetupState() }.let { ready ->
            if (!ready) return
        }

        val prefs = activity.prefs()

        // Once the wizard has completed or post-setup has been applied, and ADB is authorized,
        // user_nav_home_configured is recorded in the launcher_prefs file.
        if (!prefs.getBoolean("user_nav_home_configured", false)) {
            val wizardProgress = prefs.getBoolean("first_launch_setup_complete", false) ||
                prefs.getBoolean("post_setup_applied", false)
            if (wizardProgress && isAdbAuthorized()) {
                activity.applicationContext
                    .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("user_nav_home_configured", true)
                    .apply()
            }
        }

        // A completed wizard only needs the early-ready flag and step 4 written once; the shell
        // start at the end is not reached on this path.
        if (prefs.getBoolean("first_launch_setup_complete", false)) {
            if (!prefs.getBoolean("first_launch_early_ready", false)) {
                prefs.edit()
                    .putBoolean("first_launch_early_ready", true)
                    .putInt("post_shell_guide_step", 4)
                    .apply()
            }
            return
        }

        if (isAdbAuthorized()) {
            if (prefs.getBoolean("first_launch_setup_complete", false)) {
                if (!prefs.getBoolean("first_launch_early_ready", false)) {
                    prefs.edit()
                        .putBoolean("first_launch_early_ready", true)
                        .putInt("post_shell_guide_step", 4)
                        .apply()
                }
                return
            }
            // Authorized but not yet early-ready: markEarlyReady also enables nav and
            // accessibility here, because its own authorization check passes.
            if (!activity.prefs().getBoolean("first_launch_early_ready", false)) {
                markEarlyReady()
            }
        }

        // Early-ready still unset here means ADB is not authorized, so overlay permission decides.
        // Denied shows a notice and stops the pass; granted marks early ready.
        if (!activity.prefs().getBoolean("first_launch_early_ready", false)) {
            val granted = Settings.canDrawOverlays(activity)
            if (!granted) {
                if (!overlayNoticeShown) {
                    overlayNoticeShown = true

                    // The warning button launches the system overlay permission screen for this
                    // package through permissionLauncher; Later does nothing.
                    DialogHelper.showAlert(
                        activity,
                        activity.getString(R.string.overlay_permission_title),
                        activity.getString(R.string.overlay_permission_message),
                        null,
                        AlertLevel.INFO,
                        activity.getString(R.string.launch_warning_button),
                        { _, _ ->
                            activity.permissionLauncher.launch(
                                Intent(
                                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                    Uri.parse("package:${activity.packageName}")
                                )
                            )
                        },
                        activity.getString(R.string.button_later),
                        { _, _ -> }
                    )?.apply {
                        // Dismiss, or a null dialog, clears overlayNoticeShown so a later pass can
                        // show the notice again.
                        dismissListener = DialogInterface.OnDismissListener { overlayNoticeShown = false }
                    } ?: run { overlayNoticeShown = false }
                }
                return
            }
            markEarlyReady()
        }

        // Reached once early-ready is set; startShell is posted 800 ms later, at most once per
        // instance.
        if (activity.isShellStarted && !launcherDelayScheduled) {
            launcherDelayScheduled = true
            activity.handler.postDelayed({ activity.startShell() }, 800L)
        }
    }

    /**
     * Writes step 0, which advanceSetup turns into step 1, so the guide restarts from the ADB step
     * after early ready.
     */
    fun markEarlyReady() {
        activity.prefs().edit()
            .putBoolean("first_launch_early_ready", true)
            .putInt("post_shell_guide_step", 0)
            .apply()
        Log.i("FirstLaunchSetup", "early ready: overlay done, allow shell; nav/a11y wait for ADB")
        if (isAdbAuthorized()) {
            enableNavAndAccessibility("early-ready-adb-already")
        }
    }

    private fun isAdbAuthorized() =
        activity.prefs().getBoolean("local_adb_authorized", false)

    /**
     * Written with apply, which updates the in-memory preferences at once, so an immediate
     * recursive advanceSetup reads the new step.
     */
    fun setGuideStep(step: Int) {
        activity.prefs().edit().putInt("post_shell_guide_step", step).apply()
    }

    /**
     * Marks step 4 and every setup flag done, so checkSetupState and advanceSetup both stop early
     * on later passes.
     */
    fun completeWizard() {
        setGuideStep(4)
        activity.prefs().edit()
            .putBoolean("first_launch_setup_complete", true)
            .putBoolean("post_setup_applied", true)
            .putBoolean("first_launch_early_ready", true)
            .apply()
        Log.i("FirstLaunchSetup", "full wizard complete")
        // Without ADB, only the nav bar state is refreshed and the accessibility setup is skipped.
        if (isAdbAuthorized()) {
            enableNavAndAccessibility("wizard-done")
        } else {
            LauncherSystemBars.refreshNavBarState(activity.applicationContext)
            Log.i("FirstLaunchSetup", "wizard done without ADB: keep OEM bar, skip a11y kick")
        }
        ReadyToastHelper.scheduleReadyCheck(activity.applicationContext)
        // UI work runs only when shell, panel and UI are all ready. dispatchPanelOpened is posted
        // to the root layout, so it runs on a later turn of the main loop.
        if (activity.isShellReady() && activity.isPanelReady() && activity.uiInitialized) {
            if (activity.prefs().getBoolean("top_hub_pinned", false)) activity.pinTopHub()
            activity.binding().rootLayout.post {
                activity.panelController.dispatchPanelOpened()
            }
            activity.refreshShellLayout()
            if (!activity.wallpaperController.host.isWallpaperApplied()) {
                activity.wallpaperController.applyRandomWallpaper()
            }
        }
        // CoreConnector.connect runs on its handler after the delay MathUtils.computeDelay returns
        // for zero inputs, with global listening off.
        CoreConnector.handler.postDelayed({
            CoreConnector.connect(activity.applicationContext, shouldListenGlobal = false)
        }, MathUtils.computeDelay(0L, 0L))
        // With vehicle control enabled, VehicleBootController starts through
        // CoreConnector.runWhenReady, tagged first_launch_post_setup and given 400 ms.
        if (VehicleControlGate.isEnabled(activity) && VehicleControlGate.isEnabled(activity)) {
            CoreConnector.runWhenReady(
                activity.applicationContext,
                400L,
                "first_launch_post_setup",
                { VehicleBootController(activity).start() }
            )
        }
    }

    /**
     * Shared by the ADB paths. It applies the ADB setup defaults on the controller from
     * activityProvider, refreshes the nav bar state and schedules a nav bar recovery tagged
     * first_launch_complete.
     */
    private fun enableNavAndAccessibility(source: String) {
        LauncherUtils.logConcat("ADB ok → open custom nav + a11y (", source, ")", "FirstLaunchSetup")
        activityProvider.invoke().applyAdbSetupDefaults()
        LauncherSystemBars.refreshNavBarState(activity.applicationContext)
        NavBarBootCoordinator.scheduleRecover(
            activity.applicationContext,
            "first_launch_complete",
            "FirstLaunchSetup",
            false
        )
    }

    private fun showHomeLauncherPicker() {
        // Keeps dialogShowing set while the picker is up and lifts any leftover step3Blocked.
        dialogShowing = true
        step3Blocked = false

        DialogHelper.showAlert(
            activity,
            activity.getString(R.string.reopen_default_dialog_title),
            activity.getString(R.string.reopen_default_dialog_message),
            null,
            AlertLevel.INFO,
            activity.getString(R.string.reopen_default_hint),
            { _, _ ->
                dialogShowing = false
                // Choosing clears dialogShowing before handing off to
                // CoreConnector.selectDefaultLauncher; the dismiss listener then runs
                // handlePickerDismissed.
                CoreConnector.selectDefaultLauncher(activity.applicationContext)
            },
            activity.getString(R.string.button_cancel),
            { _, _ -> }
        )?.apply {
            // A not-focusable popup keeps this dialog window from taking input focus.
            popupWindow.isFocusable = false; popupWindow.update()
            dismissListener = DialogInterface.OnDismissListener {
                dialogShowing = false
                handlePickerDismissed()
            }
        } ?: run { dialogShowing = false; handlePickerDismissed() }
    }

    private fun handlePickerDismissed() {
        // The result is checked after 80 ms. If this app is now home, the wizard completes;
        // otherwise, with nothing else holding the guide, step 3 is blocked and retried 1000 ms
        // later. For example, a picker closed at 0 ms brings the step 3 prompt back at about 1080
        // ms.
        activity.handler.postDelayed({
            if (MainActivityLauncher.isHomeLauncherActive(activity)) {
                completeWizard()
            } else if (!dialogShowing && !suspended && !step3Blocked) {
                step3Blocked = true
                activity.handler.postDelayed({
                    step3Blocked = false
                    advanceSetup()
                }, 1000L)
            }
        }, 80L)
    }
}
