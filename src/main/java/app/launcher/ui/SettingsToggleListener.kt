/*
 * Handles the checked-state changes of many HubSettingsPanel switches through one listener class
 * whose kind picks the setting; most branches are shared by a pair of kinds, such as 1 and 10.
 * Every branch first tests a Boolean on the owner and does nothing while that flag is true.
 * Otherwise it writes a preference or calls the matching controller with the new state. The
 * steering wheel branch, kind 13, can also refuse the change, uncheck a switch and explain why
 * through a toast or a dialog.
 */
package app.launcher.ui

import android.widget.CompoundButton
import app.boot.ForceLandscape
import app.boot.HaloStyler
import app.boot.LauncherHelper
import app.dispatch.MathUtils
import app.lyrics.LyricWindowController
import app.util.LauncherUtils
import app.steeringwheel.SteeringWheelAction
import app.steeringwheel.Swc360Controller
import app.steeringwheel.SwcControl
import app.trafficlight.TrafficLightController
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

class SettingsToggleListener(
    private val kind: Int,
    private val owner: HubSettingsPanel,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean,
    ) {
        when (kind) {
            // This toggle has no side effect of its own.
            0 -> Unit
            // apply() updates the in-memory preferences at once, so LauncherSettings.reload()
            // right after it already reads the new value.
            1, 10 ->
                if (!this.owner.dirty) {
                    this.owner.activity.launcherPrefs().edit().putBoolean("desktop_dock_card_anim_enabled", isChecked).apply()
                    LauncherSettings.reload()
                }
            2, 19 ->
                if (!this.owner.locationEnabled) {
                    val activity = this.owner.activity
                    activity.launcherPrefs().edit().putBoolean("top_hub_pinned", isChecked).apply()
                    activity.refreshTopHub(false)
                }
            // When LyricWindowController.setWindowEnabled reports failure, a toast is shown and
            // bindSpectrumSwitch(false) is called.
            3, 16 ->
                if (!this.owner.handleEnabled) {
                    if (!LyricWindowController.setWindowEnabled(this.owner.activity, isChecked)) {
                        ToastHelper.showResource(this.owner.activity, true, 2131821028)
                        this.owner.bindSpectrumSwitch(false)
                    }
                }
            4, 17 ->
                if (!this.owner.busy) {
                    LyricWindowController.setLocalEnabled(this.owner.activity, isChecked)
                }
            5, 18 ->
                if (!this.owner.busy2) {
                    LyricWindowController.setHideWhenNotPlaying(this.owner.activity, isChecked)
                }
            6, 21 ->
                if (!this.owner.suppressLocationListener) {
                    ForceLandscape.setForceLandscape(this.owner.activity, isChecked)
                }
            // Switching off clears trafficLightEnableRequested before deactivating the controller,
            // so a later SettingsLambda kind 2 only syncs the switch. Switching on goes through
            // activateNavService rather than TrafficLightController.
            7, 14 ->
                if (!this.owner.active) {
                    if (!isChecked) {
                        this.owner.trafficLightEnableRequested = false
                        TrafficLightController.setActive(this.owner.activity, false)
                    } else {
                        this.owner.activateNavService()
                    }
                }
            8, 15 ->
                if (!this.owner.busy3) {
                    TrafficLightController.setMuted(this.owner.activity, isChecked)
                }
            9 ->
                if (!this.owner.updatingSpectrumFollowSwitch) {
                    val applicationContext = this.owner.activity.applicationContext
                    // The pref is written and LauncherHelper notified only when the state differs.
                    // A stored false with isChecked false does nothing, while a stored false with
                    // isChecked true writes true and notifies.
                    if (LauncherUtils.getBooleanPref(0, applicationContext, "launcher_prefs", "nav_bar_spectrum_follow_other_media", false) !=
                        isChecked
                    ) {
                        LauncherUtils.putBooleanPref(0, applicationContext, "launcher_prefs", "nav_bar_spectrum_follow_other_media", isChecked)
                        LauncherHelper.onNavBarSpectrumChanged()
                    }
                }
            // Kinds 12 and 20 are left out: nothing constructs them and their target exists nowhere.
            13 ->
                if (!this.owner.updatingSwc360Switch) {
                    // Switching off always disables Swc360Controller. Switching on needs a
                    // non-null LauncherNavBarAccessibilityService instance; otherwise
                    // setSpectrumChecked(false) is called and a toast is shown.
                    if (!isChecked) {
                        Swc360Controller.setSwc360Enabled(this.owner.activity, false)
                    } else if (LauncherNavBarAccessibilityService.instance == null) {
                        this.owner.setSpectrumChecked(false)
                        ToastHelper.showResource(this.owner.activity, true, 2131822578)
                    } else {
                        val activity = this.owner.activity
                        // any stops at the first media key whose mapping is not NONE; with three
                        // keys of which one is mapped, the dialog message lists only that key's
                        // label.
                        val mediaSwcActive =
                            Swc360Controller.mediaKeys.any { SwcControl.getMapping(activity, it) != SteeringWheelAction.NONE }
                        if (mediaSwcActive) {
                            // Lists the media keys that already carry a steering wheel mapping.
                            val conflicts =
                                Swc360Controller.mediaKeys.mapNotNull { item ->
                                    if (SwcControl.getMapping(activity, item) == SteeringWheelAction.NONE) {
                                        null
                                    } else {
                                        activity.getString(item.labelRes)
                                    }
                                }
                                    .joinToString(separator = "\n")
                            // setSpectrumChecked(false) runs before the dialog opens. The dialog's
                            // first button is handled by DialogClickHandler kind 4, and the second
                            // has no handler.
                            this.owner.setSpectrumChecked(false)
                            val headline = this.owner.activity.getString(2131822580)
                            val message = this.owner.activity.getString(2131822579, conflicts)
                            DialogHelper.showAlert(
                                this.owner.activity,
                                headline,
                                message,
                                null,
                                AlertLevel.INFO,
                                this.owner.activity.getString(2131822596),
                                DialogClickHandler(4, this.owner),
                                this.owner.activity.getString(2131820827),
                                null
                            )
                        } else {
                            // Enabling happens only when no media key carries a steering wheel
                            // mapping.
                            Swc360Controller.setSwc360Enabled(activity, true)
                        }
                    }
                }
            else ->
                if (!this.owner.updatingHaloSwitch) {
                    HaloStyler.setHaloEnabled(this.owner.activity, isChecked)
                }
        }
    }
}
