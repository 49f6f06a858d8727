/*
 * Handles checked-state changes for the desk panel's settings switches, with kind choosing the
 * behaviour. Several kinds share a body: 0 and 3, 2 and 8, and 5 and 9. Kind 4 shares its body
 * with every kind that is not listed, and 7 and 10 differ in one step. Each branch checks the new
 * state against permissions, services or saved choices, writes a preference, calls the matching
 * subsystem and has owner rebind its rows. A rejected change is undone with
 * toggle.setChecked(false) while a guard flag on owner is set, so the re-entrant callback returns
 * at once.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import app.widget.ToggleSwitch
import app.apps.LicenseManager
import app.boot.BootLaunchAppTask
import app.boot.SystemBarType as CoverTarget
import app.boot.DesktopWarmer
import app.boot.LauncherHelper
import app.boot.PermissionUtil
import app.boot.SystemBarVisibility
import app.cards.DesktopCard
import app.cards.DesktopCardType
import app.cards.DesktopCardVisibility
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import java.util.NoSuchElementException
import app.launcher.nav.DeviceFeatureFlags
import app.dock.pip.ConfirmClickListener
import app.statusbar.BrightnessController
import app.statusbar.StatusBarCover
import app.steeringwheel.SteeringWheelKey
import app.steeringwheel.SteeringWheelAction
import app.steeringwheel.SwcControl

/**
 * Reverting calls setChecked on toggle, which re-enters this listener when it is attached to that
 * switch; view is the root passed to owner's bind and refresh methods.
 */
class SwitchListener(
    val owner: DeskPanelController,
    val view: View,
    val toggle: ToggleSwitch,
    val kind: Int,
) : CompoundButton.OnCheckedChangeListener {

    /**
     * Same as the primary constructor with toggle and view swapped in the argument order; both end
     * up in the same fields.
     */
    constructor(owner: DeskPanelController, toggle: ToggleSwitch, view: View, kind: Int) : this(owner, view, toggle, kind)

    /**
     * Dispatches on kind; any value outside 0 to 10, negatives included, runs the nav-bar spectrum
     * body under else.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> {
                val owner = owner
                val toggle = toggle
                val rootView = view
                // owner.running is set only while this branch reverts the switch, so the nested
                // callback does nothing.
                if (owner.running) {
                    return
                }
                val activity = owner.activity
                // Written before any check, so even a rejected attempt marks
                // user_nav_home_configured as true.
                activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("user_nav_home_configured", true).apply()
                // Only turning on is checked; turning off always proceeds past these two checks.
                if (isChecked && !DialogHelper.canUseCustomNavBar(activity)) {
                    owner.running = true
                    toggle.setChecked(false)
                    owner.running = false
                    return
                }
                // adbSetupProvider must return a DesktopAppearanceController or the cast throws;
                // missing overlay permission reverts the switch the same way.
                if (isChecked && !(owner.adbSetupProvider.invoke() as DesktopAppearanceController).ensureOverlayPermission()) {
                    owner.running = true
                    toggle.setChecked(false)
                    owner.running = false
                    return
                }
                // Stored inverted: checking the custom nav-bar switch saves oem_navbar_enabled as
                // false.
                activity.launcherPrefs().edit().putBoolean("oem_navbar_enabled", !isChecked).apply()
                // With the custom nav bar off and the SETTING card hidden, the first SETTING card
                // in allCards is made visible, a toast explains it, and the feature checkboxes and
                // desktop cards are rebound.
                if (!isChecked && !DesktopCardVisibility.isVisible(activity, DesktopCardType.SETTING)) {
                    val iterator = DesktopCardVisibility.allCards.iterator()
                    var card: DesktopCard
                    // Finds the first card whose type is SETTING; if allCards holds none,
                    // NoSuchElementException is thrown and nothing below runs.
                    do {
                        if (!iterator.hasNext()) {
                            throw NoSuchElementException("Collection contains no element matching the predicate.")
                        }
                        card = iterator.next()
                    } while (card.type != DesktopCardType.SETTING)
                    DesktopCardVisibility.setVisible(activity, card, true)
                    ToastHelper.showResource(activity, false, R.string.toast_setting_card_auto_shown)
                    owner.bindFeatureCheckboxes(rootView)
                    owner.refreshDesktopCards(rootView)
                }
                (owner.adbSetupProvider.invoke() as DesktopAppearanceController).reinitializeDesktop()
                // Reached for both on and off once the checks pass; the desktop is reinitialised
                // first, then the nav-bar switch and light row are rebound.
                owner.bindNavBarSwitch(rootView)
                owner.bindLightRow(rootView)
                return
            }

            1 -> {
                val owner = owner
                val toggle = toggle
                val rootView = view
                // pendingFlag guards the revert below; while it is set, the nested callback falls
                // through to the final return.
                if (!owner.pendingFlag) {
                    val context = owner.activity
                    // When the cover is not allowed, the switch is reset to the stored center-fade
                    // value rather than to off, so unchecking is undone as well as checking.
                    if (!StatusBarCover.isCoverAllowed(context)) {
                        owner.pendingFlag = true
                        toggle.setChecked(BrightnessController.isCenterFadeEnabled(context))
                        owner.pendingFlag = false
                        return
                    }
                    // The value is saved before scheduleRebuild is called, and the brightness
                    // section is then redrawn.
                    context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("status_bar_center_fade", isChecked)
                        .apply()
                    StatusBarCover.scheduleRebuild(context)
                    owner.updateBrightnessSection(rootView)
                    return
                }
                return
            }

            2 -> {
                val owner = owner
                val toggle = toggle
                val rootView = view
                // gestureEnabled is the guard that is set while this branch reverts the boot-app
                // switch.
                if (owner.gestureEnabled) {
                    return
                }
                val activity = owner.activity
                if (isChecked) {
                    // Enabling needs a saved boot app package; when it is null, empty or blank,
                    // the switch reverts, a toast is shown and owner.startTask is given the root
                    // view.
                    val w = BootLaunchAppTask.getBootAppPackage(activity)
                    if (w.isNullOrBlank()) {
                        owner.gestureEnabled = true
                        toggle.setChecked(false)
                        owner.gestureEnabled = false
                        ToastHelper.showResource(activity, false, R.string.toast_select_boot_app_first)
                        owner.startTask(rootView)
                        return
                    }
                }
                // Turning off needs no check; the same flag goes to the preference and to
                // BootLaunchAppTask before the row is rebound.
                activity.launcherPrefs().edit().putBoolean("boot_launch_app_enabled", isChecked).apply()
                BootLaunchAppTask.setEnabled(activity, isChecked)
                owner.bindBootLaunchApp(rootView)
                return
            }

            // Same as kind 0; only the search loop for the SETTING card is written differently.
            3 -> {
                val owner = owner
                val toggle = toggle
                val rootView = view
                if (owner.running) {
                    return
                }
                val activity = owner.activity
                activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("user_nav_home_configured", true).apply()
                if (isChecked && !DialogHelper.canUseCustomNavBar(activity)) {
                    owner.running = true
                    toggle.setChecked(false)
                    owner.running = false
                    return
                }
                if (isChecked && !(owner.adbSetupProvider.invoke() as DesktopAppearanceController)
                        .ensureOverlayPermission()
                ) {
                    owner.running = true
                    toggle.setChecked(false)
                    owner.running = false
                    return
                }
                activity.launcherPrefs().edit().putBoolean("oem_navbar_enabled", !isChecked).apply()
                if (!isChecked && !DesktopCardVisibility.isVisible(activity, DesktopCardType.SETTING)) {
                    val iterator = DesktopCardVisibility.allCards.iterator()
                    // Stops at the first SETTING card; reaching the end without one throws, as in
                    // kind 0.
                    while (true) {
                        if (!iterator.hasNext()) {
                            throw NoSuchElementException("Collection contains no element matching the predicate.")
                        }
                        val next = iterator.next()
                        if (next.type == DesktopCardType.SETTING) {
                            DesktopCardVisibility.setVisible(activity, next, true)
                            ToastHelper.showResource(
                                activity,
                                false,
                                R.string.toast_setting_card_auto_shown
                            )
                            owner.bindFeatureCheckboxes(rootView)
                            owner.refreshDesktopCards(rootView)
                            break
                        }
                    }
                }
                (owner.adbSetupProvider.invoke() as DesktopAppearanceController).reinitializeDesktop()
                owner.bindNavBarSwitch(rootView)
                owner.bindLightRow(rootView)
                return
            }

            // Nav-bar spectrum switch; the else branch repeats this with CheckedUpdateAction
            // variant 1 instead of 0.
            4 -> {
                val owner = owner
                val toggle = toggle
                val rootView = view
                // autoBrightnessEnabled guards the revert in this branch.
                if (owner.autoBrightnessEnabled) {
                    return
                }
                val context = owner.activity
                if (!isChecked) {
                    // Turning off stops the effect, saves false and calls requestNavUpdate, with
                    // no license check.
                    owner.stopNavBarSpectrum()
                    context.applicationContext.applicationContext
                        .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("nav_bar_spectrum_enabled", false).apply()
                    LauncherHelper.requestNavUpdate()
                } else if (!LicenseManager.runWithLicenseCheck(
                        context,
                        CheckedUpdateAction(owner, toggle, rootView, 0)
                    )
                ) {
                    // A false result from runWithLicenseCheck reverts the switch under the guard;
                    // the action carries owner, toggle and the root view.
                    owner.autoBrightnessEnabled = true
                    toggle.setChecked(false)
                    owner.autoBrightnessEnabled = false
                } else {
                    // Only a true license result enables the spectrum; this branch writes no
                    // preference on the way on.
                    owner.enableNavBarSpectrum()
                }
                return
            }

            5 -> {
                val owner = owner
                val toggle = toggle
                val rootView = view
                // isOemDesktopBinding guards every revert in this branch.
                if (owner.isOemDesktopBinding) {
                    return
                }
                // Turning on first requires enableDefaultHome to return true; on failure the
                // switch reverts and owner shows the default-home hint.
                if (isChecked && !owner.enableDefaultHome()) {
                    owner.isOemDesktopBinding = true
                    toggle.setChecked(false)
                    owner.isOemDesktopBinding = false
                    owner.showDefaultHomeHint()
                    return
                }
                val activity = owner.activity
                var flag2 = false
                // A null result from getSystemPermission blocks enabling; turning off skips this
                // check.
                if (isChecked && PermissionUtil.getSystemPermission(activity) == null) {
                    flag2 = true
                }
                if (flag2) {
                    owner.isOemDesktopBinding = true
                    toggle.setChecked(false)
                    owner.isOemDesktopBinding = false
                    ToastHelper.showResource(
                        activity,
                        false,
                        R.string.toast_enable_oem_desktop_no_system_permission
                    )
                    return
                }
                // Reached for off, or for on once both checks pass; the preference and
                // DesktopWarmer get the same value before the row is rebound.
                activity.launcherPrefs().edit().putBoolean("boot_launch_oem_desktop_enabled", isChecked)
                    .apply()
                DesktopWarmer.setOemDesktopBootLaunch(activity, isChecked)
                owner.bindBootLaunchOemDesktop(rootView)
                return
            }

            6 -> {
                val owner = owner
                val rootView = view
                val toggle = toggle
                // hasWeatherOption is the guard that is set while this branch reverts the long-AC
                // switch.
                if (owner.hasWeatherOption) {
                    return
                }
                // Turning off needs no checks: the voice long-AC panel is switched off and the row
                // is rebound.
                if (!isChecked) {
                    SwcControl.setVoiceLongAcPanel(owner.activity, false)
                    owner.bindSwcLongAcRow(rootView)
                    return
                }
                // Enabling needs a live accessibility service instance; without it the switch
                // reverts and a toast asks for it.
                if (LauncherNavBarAccessibilityService.instance == null) {
                    owner.hasWeatherOption = true
                    toggle.setChecked(false)
                    owner.hasWeatherOption = false
                    ToastHelper.showResource(
                        owner.activity,
                        true,
                        R.string.toast_enable_weather_accessibility_required
                    )
                    return
                }
                // With no mapped keys, the switch reverts and an info dialog is shown with a
                // single acknowledge button and no listener.
                if (SwcControl.countMappedKeys(owner.activity) <= 0) {
                    owner.hasWeatherOption = true
                    toggle.setChecked(false)
                    owner.hasWeatherOption = false
                    val a3 = owner.activity
                    DialogHelper.showAlertDialog(
                        a3,
                        a3.getString(R.string.dialog_swc_long_ac_missing_voice_title),
                        owner.activity.getString(R.string.dialog_swc_long_ac_missing_voice_message),
                        null,
                        AlertLevel.INFO,
                        owner.activity.getString(R.string.dialog_btn_got_it),
                        null, null, null
                    )
                    return
                }
                val context = owner.activity
                // Legacy preferences are migrated before any mapping is read below.
                SwcControl.migrateLegacyPrefs(context)
                // Builds one line for each listed key whose mapping is not NONE; for example,
                // three keys with one unmapped give two lines joined by a newline.
                val filtered = SteeringWheelKey.listAssistKeysExcluded()
                val mappings = ArrayList<String>()
                for (value in filtered) {
                    val panelItem3 = value
                    val mapping = SwcControl.getMapping(context, panelItem3)
                    val joined = if (mapping == SteeringWheelAction.NONE) {
                        null
                    } else {
                        context.getString(
                            R.string.dialog_swc_long_ac_missing_voice_entry,
                            context.getString(panelItem3.labelRes),
                            context.getString(mapping.labelRes)
                        )
                    }
                    if (joined != null) {
                        mappings.add(joined)
                    }
                }
                val missingList = mappings.joinToString("\n")
                // The switch goes back to off even on this path; only the dialog's Enable button,
                // through ConfirmClickListener variant 1, can proceed, and Cancel has no listener.
                owner.hasWeatherOption = true
                toggle.setChecked(false)
                owner.hasWeatherOption = false
                DialogHelper.showAlertDialog(
                    context,
                    context.getString(R.string.dialog_swc_long_ac_mapped_keys_title),
                    context.getString(R.string.dialog_swc_long_ac_missing_voice_required, missingList),
                    null,
                    AlertLevel.INFO,
                    context.getString(R.string.action_enable),
                    ConfirmClickListener(owner, toggle, rootView, 1),
                    context.getString(R.string.action_cancel),
                    null
                )
                return
            }

            7 -> {
                val owner = owner
                val rootView = view
                val toggle = toggle
                // ignoreCoverChange guards the reverts of the status-bar cover switch.
                if (owner.ignoreCoverChange) {
                    return
                }
                val context = owner.activity
                // Turning off disables the cover and unhides the status bar; the section setup
                // runs only when row one of the root view is visible.
                if (!isChecked) {
                    StatusBarCover.setEnabled(context, false)
                    SystemBarVisibility.setHidden(CoverTarget.STATUS_BAR, false)
                    owner.bindStatusBarRow(rootView)
                    if (DeskPanelController.isRowOneVisible(rootView)) {
                        owner.setupStatusBarSection(rootView)
                        return
                    }
                    return
                }
                // A false license result reverts the switch, unhides the status bar and rebinds
                // the row.
                if (!LicenseManager.runWithLicenseCheck(
                        context,
                        NavBarAccessibilityAction(owner, rootView, toggle, 0)
                    )
                ) {
                    owner.ignoreCoverChange = true
                    toggle.setChecked(false)
                    owner.ignoreCoverChange = false
                    SystemBarVisibility.setHidden(CoverTarget.STATUS_BAR, false)
                    owner.bindStatusBarRow(rootView)
                    return
                }
                // With the accessibility service present, the cover is enabled and applied and the
                // feature flags are refreshed; the status bar is hidden only if row one is
                // visible.
                if (LauncherNavBarAccessibilityService.instance != null) {
                    StatusBarCover.setEnabled(context, true)
                    owner.applyStatusBarCover()
                    DeviceFeatureFlags.refresh(context)
                    if (DeskPanelController.isRowOneVisible(rootView)) {
                        SystemBarVisibility.setHidden(CoverTarget.STATUS_BAR, true)
                    }
                    owner.bindStatusBarRow(rootView)
                    if (DeskPanelController.isRowOneVisible(rootView)) {
                        owner.setupStatusBarSection(rootView)
                    }
                    return
                }
                // With no service instance, the switch reverts, the status bar is unhidden and a
                // toast asks for the accessibility service.
                owner.ignoreCoverChange = true
                toggle.setChecked(false)
                owner.ignoreCoverChange = false
                SystemBarVisibility.setHidden(CoverTarget.STATUS_BAR, false)
                ToastHelper.showResource(
                    context,
                    true,
                    R.string.toast_enable_navbar_cover_accessibility_required
                )
                owner.bindStatusBarRow(rootView)
                return
            }

            // Same checks and effects as kind 2.
            8 -> {
                val owner = owner
                val toggle = toggle
                val rootView = view
                if (owner.gestureEnabled) {
                    return
                }
                val activity = owner.activity
                if (isChecked) {
                    val w2 = BootLaunchAppTask.getBootAppPackage(activity)
                    if (w2.isNullOrBlank()) {
                        owner.gestureEnabled = true
                        toggle.setChecked(false)
                        owner.gestureEnabled = false
                        ToastHelper.showResource(activity, false, R.string.toast_select_boot_app_first)
                        owner.startTask(rootView)
                        return
                    }
                }
                activity.launcherPrefs().edit().putBoolean("boot_launch_app_enabled", isChecked).apply()
                BootLaunchAppTask.setEnabled(activity, isChecked)
                owner.bindBootLaunchApp(rootView)
                return
            }

            // Same checks and effects as kind 5, with the permission test folded into one
            // expression.
            9 -> {
                val owner = owner
                val toggle = toggle
                val rootView = view
                if (owner.isOemDesktopBinding) {
                    return
                }
                if (isChecked && !owner.enableDefaultHome()) {
                    owner.isOemDesktopBinding = true
                    toggle.setChecked(false)
                    owner.isOemDesktopBinding = false
                    owner.showDefaultHomeHint()
                    return
                }
                val activity = owner.activity
                // Only ensure system permission if enabled
                val enabled = isChecked && PermissionUtil.getSystemPermission(activity) == null
                if (enabled) {
                    // Revert UI if permission missing, show hint
                    owner.isOemDesktopBinding = true
                    toggle.setChecked(false)
                    owner.isOemDesktopBinding = false
                    ToastHelper.showResource(activity, false, R.string.toast_enable_oem_desktop_no_system_permission)
                    return
                }
                // Reached for off, or for on with default home set and system permission present.
                activity.launcherPrefs().edit().putBoolean("boot_launch_oem_desktop_enabled", isChecked).apply()
                DesktopWarmer.setOemDesktopBootLaunch(activity, isChecked)
                owner.bindBootLaunchOemDesktop(rootView)
                return
            }

            // Same as kind 7, except that setupStatusBarSection is never called on either the off
            // path or the enabled path.
            10 -> {
                val owner = owner
                val rootView = view
                val toggle = toggle
                if (owner.ignoreCoverChange) {
                    return
                }
                val context = owner.activity
                if (!isChecked) {
                    StatusBarCover.setEnabled(context, false)
                    SystemBarVisibility.setHidden(CoverTarget.STATUS_BAR, false)
                    owner.bindStatusBarRow(rootView)
                    return
                }
                if (!LicenseManager.runWithLicenseCheck(
                        context,
                        NavBarAccessibilityAction(owner, rootView, toggle, 1)
                    )
                ) {
                    owner.ignoreCoverChange = true
                    toggle.setChecked(false)
                    owner.ignoreCoverChange = false
                    SystemBarVisibility.setHidden(CoverTarget.STATUS_BAR, false)
                    owner.bindStatusBarRow(rootView)
                    return
                }
                // On success the status bar is hidden only while row one is visible; the row is
                // always rebound.
                if (LauncherNavBarAccessibilityService.instance != null) {
                    StatusBarCover.setEnabled(context, true)
                    owner.applyStatusBarCover()
                    DeviceFeatureFlags.refresh(context)
                    if (DeskPanelController.isRowOneVisible(rootView)) {
                        SystemBarVisibility.setHidden(CoverTarget.STATUS_BAR, true)
                    }
                    owner.bindStatusBarRow(rootView)
                    return
                }
                owner.ignoreCoverChange = true
                toggle.setChecked(false)
                owner.ignoreCoverChange = false
                SystemBarVisibility.setHidden(CoverTarget.STATUS_BAR, false)
                ToastHelper.showResource(
                    context,
                    true,
                    R.string.toast_enable_navbar_cover_accessibility_required
                )
                owner.bindStatusBarRow(rootView)
                return
            }

            else -> {
                // Runs for every kind not matched above; same as kind 4, but CheckedUpdateAction
                // receives variant 1.
                val owner = owner
                val toggle = toggle
                val rootView = view
                if (owner.autoBrightnessEnabled) {
                    return
                }
                val context = owner.activity
                if (!isChecked) {
                    owner.stopNavBarSpectrum()
                    context.applicationContext.applicationContext
                        .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("nav_bar_spectrum_enabled", false).apply()
                    LauncherHelper.requestNavUpdate()
                } else if (!LicenseManager.runWithLicenseCheck(
                        context,
                        CheckedUpdateAction(owner, toggle, rootView, 1)
                    )
                ) {
                    // Reverts under the autoBrightnessEnabled guard when the license check returns
                    // false.
                    owner.autoBrightnessEnabled = true
                    toggle.setChecked(false)
                    owner.autoBrightnessEnabled = false
                } else {
                    // Enabled only after a true license result.
                    owner.enableNavBarSpectrum()
                }
                return
            }
        }
    }
}
