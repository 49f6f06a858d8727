/*
 * Reacts to a switch being toggled in one of four ways, picked by kind when the object is built.
 * Kinds 0 and 1 start or stop the wallpaper upload after a storage-permission check, kind 2 turns
 * dynamic wallpaper on or off, and kind 3 toggles a RuleItem in a VehicleActionDialog behind a
 * license check. When a change must be undone, the code sets a guard flag (hasWallpaper,
 * hasCustomBoot or dirty), unchecks the switch and clears the flag. Each branch returns at once
 * while its flag is set, so the uncheck done from code does not rerun that branch.
 */
package app.launcher.ui

import android.view.View
import android.widget.CompoundButton
import app.apps.LicenseManager
import app.boot.LauncherHelper
import app.solvivia.VehicleActionDialog
import app.solvivia.RuleItem
import com.fenvevia.qiangu.launcher.R
import app.widget.ToggleSwitch
import androidx.appcompat.widget.SwitchCompat

class SwitchCheckListener : CompoundButton.OnCheckedChangeListener {
    /**
     * kind is fixed at 2 by the panel-first constructor and at 3 by the dialog constructor. The
     * first constructor takes it from the caller.
     */
    val kind: Int
    /**
     * The types of target and host depend on kind and are recovered with unchecked casts in
     * onCheckedChanged.
     */
    val target: Any
    val host: Any
    /**
     * toggle may be null. Kind 0 uses safe calls, kinds 1 and 2 dereference it with !! only when
     * reverting, and kind 3 always dereferences it once its guard check passes.
     */
    val toggle: SwitchCompat?
    val root: View

    /**
     * kind must be 0 or 1 here. Any other value falls into the else branch, whose casts expect a
     * VehicleActionDialog and a RuleItem and would throw.
     */
    constructor(wallpaper: DynamicWallpaperController, panel: DeskPanelController, toggle: ToggleSwitch?, root: View, kind: Int) {
        this.kind = kind
        this.target = wallpaper
        this.host = panel
        this.toggle = toggle
        this.root = root
    }

    /**
     * Passing the panel before the wallpaper controller is what selects kind 2.
     */
    constructor(panel: DeskPanelController, wallpaper: DynamicWallpaperController, toggle: ToggleSwitch?, root: View) {
        kind = 2
        this.host = panel
        this.target = wallpaper
        this.toggle = toggle
        this.root = root
    }

    constructor(dialog: VehicleActionDialog, toggle: SwitchCompat?, root: View, item: RuleItem) {
        kind = 3
        this.target = dialog
        this.toggle = toggle
        this.root = root
        // The RuleItem is kept in host and read back by the cast in the else branch.
        this.host = item
    }

    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (kind) {
            0 -> {
                val wallpaper = target as DynamicWallpaperController
                val panel = host as DeskPanelController
                if (wallpaper.hasWallpaper) return
                val activity = panel.activity
                if (checked) {
                    // awaitingStoragePermission is raised before the check. If permission is
                    // missing, it stays raised, and it is lowered only once permission holds or
                    // the switch is turned off.
                    activity.resumeActionPending = false
                    activity.awaitingStoragePermission = true
                    if (!wallpaper.checkStoragePermission()) {
                        // the guard flag keeps this listener from reacting to the programmatic reset
                        wallpaper.hasWallpaper = true
                        toggle?.isChecked = false
                        wallpaper.hasWallpaper = false
                        return
                    }
                    activity.awaitingStoragePermission = false
                    DialogHelper.onPermissionGranted(activity)
                    // With permission granted but no wallpaper directory, a message is shown and
                    // the switch is reverted under the guard.
                    if (LauncherHelper.getWallpaperDir(activity) == null) {
                        val message = activity.getString(R.string.dlg_wallpaper_not_found)
                        DialogHelper.showMessage(activity, message, DialogHelper.messageAnchor(activity))
                        wallpaper.hasWallpaper = true
                        toggle?.isChecked = false
                        wallpaper.hasWallpaper = false
                        return
                    }
                    LauncherHelper.startWallpaperUpload(activity)
                } else {
                    activity.awaitingStoragePermission = false
                    LauncherHelper.stopWallpaperUpload(activity)
                }
                // This line is reached after a successful start or after turning off. Kind 0 posts
                // the refresh with 1 and kind 1 with 0, and that value and the null handling of
                // toggle are the only differences between the two branches.
                activity.postUiAction(ViewRefreshAction(wallpaper, root, 1))
            }
            1 -> {
                val wallpaper = target as DynamicWallpaperController
                val panel = host as DeskPanelController
                if (wallpaper.hasWallpaper) return
                val activity = panel.activity
                if (checked) {
                    activity.resumeActionPending = false
                    activity.awaitingStoragePermission = true
                    if (!wallpaper.checkStoragePermission()) {
                        wallpaper.hasWallpaper = true
                        toggle!!.isChecked = false
                        wallpaper.hasWallpaper = false
                        return
                    }
                    activity.awaitingStoragePermission = false
                    DialogHelper.onPermissionGranted(activity)
                    if (LauncherHelper.getWallpaperDir(activity) == null) {
                        val message = activity.getString(R.string.dlg_wallpaper_not_found)
                        DialogHelper.showMessage(activity, message, DialogHelper.messageAnchor(activity))
                        wallpaper.hasWallpaper = true
                        toggle!!.isChecked = false
                        wallpaper.hasWallpaper = false
                        return
                    }
                    LauncherHelper.startWallpaperUpload(activity)
                } else {
                    activity.awaitingStoragePermission = false
                    LauncherHelper.stopWallpaperUpload(activity)
                }
                activity.postUiAction(ViewRefreshAction(wallpaper, root, 0))
            }
            2 -> {
                val panel = host as DeskPanelController
                val wallpaper = target as DynamicWallpaperController
                if (panel.hasCustomBoot) return
                // When turning on and setDynamicEnabled reports failure, the switch is reverted
                // under hasCustomBoot. The count labels, interval label and switch state are
                // refreshed in every case.
                val applied = wallpaper.setDynamicEnabled(checked)
                if (checked && !applied) {
                    panel.hasCustomBoot = true
                    toggle!!.isChecked = false
                    panel.hasCustomBoot = false
                }
                (panel.settingsProvider()
                    as DynamicWallpaperController)
                    .updateCountLabels(root, null)
                panel.setCountLabel(root, (panel.settingsProvider()
                    as DynamicWallpaperController)
                    .getAutoIntervalSec())
                panel.updateSwitchState(root)
                panel.updateSwitchState(root)
                panel.bindAuxToggle(root)
            }
            else -> {
                val dialog = target as VehicleActionDialog
                val item = host as RuleItem
                if (dialog.dirty) return
                val toggleSwitch = toggle!!
                // Turning on needs runWithLicenseCheck to return true. Otherwise the switch is
                // reverted under dirty and onItemToggled is not called, while turning off skips
                // the license check.
                if (checked &&
                    !LicenseManager.runWithLicenseCheck(dialog.activity, PageViewSetup(dialog, toggleSwitch, root, item, 4))
                ) {
                    dialog.dirty = true
                    toggleSwitch.isChecked = false
                    dialog.dirty = false
                    return
                }
                // This runs for every turn-off and for each turn-on that passed the license check.
                dialog.onItemToggled(root, item, checked, toggleSwitch)
            }
        }
    }
}
