package com.fenvevia.qiangu.launcher

import app.apps.DeviceIdentity
import app.apps.LicenseManager
import app.boot.LanguageManager
import app.launcher.ui.AlertLevel
import app.launcher.ui.HubType
import app.launcher.ui.PopupController

/**
 * The desktop's door to the membership screens: the member-page notice that must be accepted
 * once, and the hub's Donate page. The licence state itself stays with
 * [LicenseManager].
 */
class MembershipService(private val activity: MainActivity) {
    /**
     * Opens the hub's Donate page, where membership is bought or renewed; [onResult] then hears
     * false, so no membership prompt is shown over the page.
     */
    fun requestMembership(onResult: (Any?) -> Any): Boolean {
        if (!activity.isAlive()) return false
        activity.settingsPanel().showForNav(HubType.Donate)
        onResult(false)
        return true
    }

    /** Shows the member-page notice; accepting it records the answer and runs [onAccepted]. */
    fun confirmDisclaimer(onAccepted: () -> Unit): Boolean {
        if (!activity.isAlive()) return false
        val dialog = PopupController.showPromptDialog(
            activity,
            activity.getString(R.string.membership_notice_title),
            activity.getString(R.string.membership_notice_message),
            level = AlertLevel.INFO,
            positiveText = activity.getString(R.string.membership_notice_accept),
            positiveListener = { _, _ ->
                val prefs = LanguageManager.defaultInstance.getPrefs(activity)
                DeviceIdentity.migratePreferences(prefs)
                prefs.edit()
                    .putBoolean(DeviceIdentity.disclaimerFlagKey(), true)
                    .putBoolean(DeviceIdentity.disclaimerAcceptedKey(), true)
                    .apply()
                onAccepted()
            },
            negativeText = activity.getString(R.string.membership_close)
        )
        return dialog != null
    }

    /** The notice was accepted before: goes straight on, otherwise asks first. */
    fun confirmAgreement(onAccepted: () -> Unit): Boolean {
        if (!activity.isAlive()) return false
        val prefs = LanguageManager.defaultInstance.getPrefs(activity)
        DeviceIdentity.migratePreferences(prefs)
        if (prefs.getBoolean(DeviceIdentity.disclaimerAcceptedKey(), false)) {
            onAccepted()
            return true
        }
        return confirmDisclaimer(onAccepted)
    }
}
