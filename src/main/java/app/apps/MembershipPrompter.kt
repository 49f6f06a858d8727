/*
 * Chooses which membership or trial prompt to show, then hands the user's choice to listener
 * objects or to the host's membership service. The entry points read license and membership state
 * from LicenseManager, MembershipStore and HeartbeatManager, plus flags in the shared preferences,
 * and branch to one of several prompt dialogs. Dialog buttons get DefaultOptions listeners, and
 * the integer each one carries selects the follow-up action. When the host is not a MainActivity,
 * or its membership service throws, a toast is shown in place of the page. Background work runs on
 * a daemon thread, and UI work started off the UI thread is posted to the main looper.
 */
package app.apps

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.boot.LanguageManager
import app.callback.ValueProvider
import app.launcher.ui.AlertLevel
import app.launcher.ui.PromptDialogUtil
import app.launcher.ui.ToastHelper
import app.savedstate.HostActivity
import app.tasks.ui.LyricsLineBinder
import com.fenvevia.qiangu.launcher.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 会员管理弹窗与按钮流程调度。
 */
object MembershipPrompter {
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    val inProgress = AtomicBoolean(false)

    /**
     * Shows the first-run notice once per preferences store. The granted flag is written before
     * the notice is posted, so a second call returns early even if the notice never appeared.
     */
    fun grantFirstRunTrial(context: Context) {
        val appContext = context.applicationContext
        val prefs = LanguageManager.defaultInstance.getPrefs(appContext)
        // Every read of DeviceIdentity keys in these files is preceded by this migration call.
        DeviceIdentity.migratePreferences(prefs)
        if (prefs.getBoolean(DeviceIdentity.trialGrantedKey(), false)) {
            return
        }
        prefs.edit()
            .putBoolean(DeviceIdentity.trialGrantedKey(), true)
            .apply()
        val trialDays = MembershipStore.getTrialDays(appContext)
        // Posting through the main handler lets this method be called from a background thread.
        mainHandler.post(TrialNoticeRunnable(trialDays, appContext, 0))
    }

    /**
     * Asks the membership service to confirm the disclaimer, passing a DisclaimerCallback with
     * mode 0 that carries onDismiss. opened is false if the activity is not a MainActivity, if the
     * service call throws, or if it returns false. Each of these cases shows a toast, and
     * onDismiss is not invoked here.
     */
    fun showMemberPage(activity: HostActivity, onDismiss: ValueProvider) {
        val mainActivity = activity as? MainActivity
        val opened = mainActivity
            ?.runCatching { getMembershipService().confirmDisclaimer(DisclaimerCallback(activity, onDismiss, 0)) }
            ?.getOrDefault(false) ?: false
        if (!opened) {
            ToastHelper.showResource(activity, false, 2131821235)
        }
    }

    /**
     * Unlike showMemberPage, a non-MainActivity host and a throwing service call both show the
     * same toast. The return value of requestMembership is ignored.
     */
    fun openMembershipScreen(activity: HostActivity, onDismiss: ValueProvider) {
        val mainActivity = activity as? MainActivity
        if (mainActivity == null) {
            ToastHelper.showResource(activity, false, 2131821234)
            return
        }
        runCatching {
            mainActivity.getMembershipService().requestMembership(
                ActionDispatcher1(activity, this, onDismiss, 0)
            )
        }.onFailure {
            ToastHelper.showResource(activity, false, 2131821234)
        }
    }

    /**
     * Devices that are not activated go straight to the membership screen. For activated devices,
     * the agreement is confirmed with callback mode 1 when the disclaimer has been handled.
     * Otherwise the disclaimer page opens first.
     */
    fun openMembershipOrTrial(activity: HostActivity, onDismiss: ValueProvider) {
        if (!HeartbeatManager.isActivated(activity)) {
            openMembershipScreen(activity, onDismiss)
            return
        }
        val prefs = LanguageManager.defaultInstance.getPrefs(activity)
        DeviceIdentity.migratePreferences(prefs)
        // The accepted key defaults to true, so only an explicit false blocks it. For example,
        // flag true with the accepted key absent counts as handled, and an absent flag never does.
        val handled = prefs.getBoolean(DeviceIdentity.disclaimerFlagKey(), false) &&
            prefs.getBoolean(DeviceIdentity.disclaimerAcceptedKey(), true)
        if (handled) {
            val mainActivity = activity as? MainActivity
            val opened = mainActivity
                ?.runCatching { getMembershipService().confirmAgreement(DisclaimerCallback(activity, onDismiss, 1)) }
                ?.getOrDefault(false) ?: false
            if (!opened) {
                ToastHelper.showResource(activity, false, 2131821234)
            }
            return
        }
        showMemberPage(activity, onDismiss)
    }

    /**
     * Picks one of four outcomes. An unlocked app just invokes onDismiss. A saved flag together
     * with an allowed trial shows one of two trial offers, chosen by auto-renew. Otherwise,
     * auto-renew leads to the status dialog and everything else to the activation dialog.
     */
    fun showTrialDialog(activity: HostActivity, onDismiss: ValueProvider) {
        if (LicenseManager.isAppUnlocked(activity)) {
            onDismiss.invoke()
            return
        }
        if (LicenseManager.readSavedFlag(activity) && MembershipStore.canStartTrial(activity)) {
            // With auto-renew, both buttons carry listeners (modes 2 and 3). The plain offer below
            // has a listener only on its positive button, mode 5.
            if (LicenseManager.isAutoRenewEnabled(activity)) {
                val trialDays = MembershipStore.getTrialDays(activity)
                PromptDialogUtil.showPromptDialog(
                    activity,
                    activity.getString(2131821245),
                    activity.getString(2131821232, trialDays),
                    level = AlertLevel.INFO,
                    positiveText = activity.getString(2131821241),
                    positiveListener = DefaultOptions(activity, onDismiss, 2),
                    negativeText = activity.getString(2131821237),
                    negativeListener = DefaultOptions(activity, onDismiss, 3)
                )
                return
            }
            val trialDays = MembershipStore.getTrialDays(activity)
            PromptDialogUtil.showPromptDialog(
                activity,
                activity.getString(2131821245),
                activity.getString(2131821231, trialDays),
                level = AlertLevel.INFO,
                positiveText = activity.getString(2131821241),
                positiveListener = DefaultOptions(activity, onDismiss, 5),
                negativeText = activity.getString(2131821219)
            )
            return
        }
        if (LicenseManager.isAutoRenewEnabled(activity)) {
            showMemberStatusDialog(activity, onDismiss)
            return
        }
        showActivationDialog(activity, onDismiss)
    }

    /**
     * Only the positive button gets a listener, mode 4.
     */
    fun showActivationDialog(activity: HostActivity, onDismiss: ValueProvider) {
        PromptDialogUtil.showPromptDialog(
            activity,
            activity.getString(2131821239),
            activity.getString(2131821238),
            level = AlertLevel.INFO,
            positiveText = activity.getString(2131821222),
            positiveListener = DefaultOptions(activity, onDismiss, 4),
            negativeText = activity.getString(2131821219)
        )
    }

    /**
     * A DISABLED license status shows a dialog with no listener at all. Otherwise an accepted
     * disclaimer takes precedence over the stored flag, and that flag decides between mode 1 and
     * the fallback with mode 6. expired compares the status message id with one resource id and
     * switches the wording and buttons of the first two dialogs.
     */
    fun showMemberStatusDialog(activity: HostActivity, onDismiss: ValueProvider) {
        if (LicenseManager.resolveLicenseStatus(activity) == FormatKind.DISABLED) {
            PromptDialogUtil.showPromptDialog(
                activity,
                activity.getString(2131822063),
                activity.getString(2131822068),
                level = AlertLevel.INFO,
                positiveText = activity.getString(2131821219)
            )
            return
        }

        val expired = LicenseManager.getStatusMessageId(activity) == 2131822069
        val prefs = LanguageManager.defaultInstance.getPrefs(activity)
        DeviceIdentity.migratePreferences(prefs)
        val disclaimAccepted = prefs.getBoolean(DeviceIdentity.disclaimerFlagKey(), false) &&
            prefs.getBoolean(DeviceIdentity.disclaimerAcceptedKey(), true)
        val memberPagePrefs = LanguageManager.defaultInstance.getPrefs(activity)
        // The preference key is stored XOR-masked and decoded here
        val encodedKey = DeviceIdentity.encodedFlagKey
        // The 8-byte mask is itself the XOR of two LicenseManager arrays. Only the first six bytes
        // of encodedKey are used, and since i stays below 6, i % 8 is just i.
        val keyMask = ByteArray(8)
        for (i in 0 until 8) {
            keyMask[i] = (LicenseManager.flagKeyMask[i].toInt() xor LicenseManager.flagKeyPad[i].toInt()).toByte()
        }
        val keyBytes = ByteArray(6)
        for (i in 0 until 6) {
            keyBytes[i] = (encodedKey[i].toInt() xor keyMask[i % 8].toInt()).toByte()
        }
        val flagKey = String(keyBytes, Charsets.UTF_8)
        // A missing entry reads as true, so the mode-1 dialog is the default when the disclaimer
        // has not been accepted.
        val flagEnabled = memberPagePrefs.getBoolean(flagKey, true)
        if (disclaimAccepted) {
            PromptDialogUtil.showPromptDialog(
                activity,
                activity.getString(2131821240),
                activity.getString(if (expired) 2131821224 else 2131821230),
                level = AlertLevel.INFO,
                positiveText = activity.getString(if (expired) 2131821236 else 2131821237),
                positiveListener = DefaultOptions(activity, onDismiss, 0),
                negativeText = activity.getString(2131821219)
            )
            return
        }

        if (flagEnabled) {
            PromptDialogUtil.showPromptDialog(
                activity,
                activity.getString(2131821240),
                activity.getString(if (expired) 2131821225 else 2131821223),
                level = AlertLevel.INFO,
                positiveText = activity.getString(2131821220),
                positiveListener = DefaultOptions(activity, onDismiss, 1),
                negativeText = activity.getString(2131821219)
            )
            return
        }

        // This fallback opens the member page, and onDismiss is not passed to it.
        PromptDialogUtil.showPromptDialog(
            activity,
            activity.getString(2131821240),
            activity.getString(2131821228),
            level = AlertLevel.INFO,
            positiveText = activity.getString(2131821221),
            positiveListener = DefaultOptions(activity, {}, 6),
            negativeText = activity.getString(2131821219)
        )
    }

    /**
     * Shows a toast, then runs LyricsLineBinder with mode 6 on a named daemon thread. The call
     * returns at once, and the thread does not keep the process alive. onDismiss is handed to that
     * runnable.
     */
    fun startTrialInBackground(activity: HostActivity, onDismiss: ValueProvider) {
        ToastHelper.showResource(activity, false, 2131821243)
        Thread(LyricsLineBinder(activity, 6, onDismiss), "MemberTrialManual").apply {
            isDaemon = true
            start()
        }
    }

}
