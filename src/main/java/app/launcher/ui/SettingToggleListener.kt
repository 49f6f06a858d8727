/*
 * Handles the settings panel switches, one branch per kind, each storing a setting and re-binding
 * related rows of root. Every branch returns first when its owner flag is set. Branches that call
 * setChecked themselves set that same flag around the call, so the change does not re-enter this
 * listener. Kinds 0 and 6 handle the navigation-bar switch, 4 and 12 the lyric outline, and 7 and
 * the default branch the gearbox toggle. The remaining kinds handle clock, karaoke, gear voice and
 * status-bar fade settings.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import app.apps.LicenseManager
import app.boot.CoverUtils
import app.boot.GearboxStateStore
import app.boot.LauncherSystemBars
import app.lyrics.LyricCipher
import app.lyrics.LyricWindowController
import app.statusbar.BrightnessController
import app.statusbar.StatusBarCover
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.gearvoice.GearVoiceModule

class SettingToggleListener(
    private val owner: HubSettingsPanel,
    private val root: View,
    private val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(p0: CompoundButton, p1: Boolean) {
        when (kind) {
            0 -> {
                if (owner.clickable) return
                val activity = owner.activity
                 // The switch cannot turn on while the OEM nav bar is not disabled. It reverts to
                 // CoverUtils' state, a toast explains why, and the row is re-bound.
                 if (p1 && !LauncherSystemBars.isOemNavBarDisabled(activity)) {
                     owner.clickable = true
                     owner.findSwitchOrDefault(root, R.id.settingNavBar).setChecked(CoverUtils.isEnabled(activity))
                     owner.clickable = false
                    ToastHelper.show(activity, false, R.string.setting_nav_bar_requires_disable)
                    owner.bindNavBarSwitch(root)
                } else if (!p1) {
                    owner.setNavBarLightStyle(root, false)
                } else {
                    // If requestIfNeeded returns false, the switch is forced off and re-bound.
                    // Otherwise the light style is applied at once.
                    val action = PermissionCallback(owner, root, 9)
                    val allowed = LicenseManager.requestIfNeeded(activity, action)
                     if (!allowed) {
                         owner.clickable = true
                         owner.findSwitchOrDefault(root, R.id.settingNavBar).setChecked(false)
                         owner.clickable = false
                        owner.bindNavBarSwitch(root)
                    } else {
                        owner.setNavBarLightStyle(root, true)
                    }
                }
            }
            // Kind 1 stores clock visibility, refreshes the clock and re-binds both clock settings
            // and summary. Kinds 2 and 3 do the same for date and lunar, refreshing only the
            // summary.
            1 -> {
                if (owner.hubLoaded) return
                val a = owner.activity
                a.prefs().edit().putBoolean("desktop_clock_visible", p1).apply()
                (owner.adbSetupProvider.invoke() as DesktopAppearanceController).refreshClock()
                owner.bindDesktopClockSettings(root)
                owner.updateClockSummary(root)
            }
            2 -> {
                if (owner.dialogVisible) return
                val a = owner.activity
                a.prefs().edit().putBoolean("desktop_clock_date_visible", p1).apply()
                (owner.adbSetupProvider.invoke() as DesktopAppearanceController).refreshClock()
                owner.updateClockSummary(root)
            }
            3 -> {
                if (owner.evStateChecked) return
                val a = owner.activity
                a.prefs().edit().putBoolean("desktop_clock_lunar_visible", p1).apply()
                (owner.adbSetupProvider.invoke() as DesktopAppearanceController).refreshClock()
                owner.updateClockSummary(root)
            }
            4 -> {
                if (owner.hubSelected) return
                val a = owner.activity
                // The in-memory flag and the stored preference are both updated before the redraw
                // request.
                LyricCipher.outlineEnabled = p1
                a.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("lyric_outline_enabled", p1).apply()
                owner.bindOutlinedText(root)
                LyricWindowController.requestRedraw()
            }
            5 -> {
                if (owner.checkedSyncing) return
                val a = owner.activity
                // Turning karaoke on is refused while isLowMemory holds: a toast shows and
                // bindSwitchState resets the row. Turning it off is never refused.
                if (p1 && LyricWindowController.isLowMemory(a)) {
                    ToastHelper.show(a, false, R.string.lyric_karaoke_requires_disable_battery_optimization)
                    owner.bindSwitchState(root)
                    return
                }
                LyricWindowController.setKaraokeEnabled(a, p1)
                owner.bindSwitchState(root)
            }
            6 -> {
                if (owner.clickable) return
                val activity = owner.activity
                // Same flow as kind 0, except findSwitchView may yield null, which skips
                // setChecked, and SettingsPanelAction kind 3 is passed to requestIfNeeded.
                if (p1 && !LauncherSystemBars.isOemNavBarDisabled(activity)) {
                    owner.clickable = true
                    owner.findSwitchView(root, R.id.settingNavBar)?.setChecked(CoverUtils.isEnabled(activity))
                    owner.clickable = false
                    ToastHelper.show(activity, false, R.string.setting_nav_bar_requires_disable)
                    owner.bindNavBarSwitch(root)
                } else if (!p1) {
                    owner.setNavBarLightStyle(root, false)
                } else {
                    val allowed = LicenseManager.requestIfNeeded(activity, SettingsPanelAction(owner, root, 3))
                     if (!allowed) {
                         owner.clickable = true
                         owner.findSwitchView(root, R.id.settingNavBar)?.setChecked(false)
                         owner.clickable = false
                        owner.bindNavBarSwitch(root)
                    } else {
                        owner.setNavBarLightStyle(root, true)
                    }
                }
            }
            7 -> {
                if (owner.cardsLocked) return
                // While the gearbox state is on, the row is only re-bound and nothing is stored,
                // so this switch cannot turn it off. Otherwise the new value is stored.
                if (GearboxStateStore.isOn(owner.activity)) {
                    owner.bindAuxToggle(root)
                } else {
                    GearboxStateStore.setOn(owner.activity, p1)
                }
            }
            8 -> {
                if (owner.flag0) return
                val a = owner.activity
                // Kinds 8 to 10 set the gear, park and AVH announcements, and each refreshes the
                // shared gear voice row.
                GearVoiceModule.setGearAnnounceEnabled(a, p1)
                owner.updateGearVoiceRow(root)
            }
            9 -> {
                if (owner.enabledState) return
                val a = owner.activity
                GearVoiceModule.setParkAnnounceEnabled(a, p1)
                owner.updateGearVoiceRow(root)
            }
            10 -> {
                if (owner.hasAnimations) return
                val a = owner.activity
                GearVoiceModule.setAvhAnnounceEnabled(a, p1)
                owner.updateGearVoiceRow(root)
            }
            11 -> {
                if (owner.hubLoading) return
                val a = owner.activity
                // Without cover permission the switch reverts to the stored center-fade state and
                // nothing is saved.
                if (!StatusBarCover.isCoverAllowed(a)) {
                    owner.hubLoading = true
                    owner.findSwitchView(root, R.id.settingBrightnessAuto)?.setChecked(BrightnessController.isCenterFadeEnabled(a))
                    owner.hubLoading = false
                    return
                }
                a.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("status_bar_center_fade", p1).apply()
                // The rebuild is scheduled only after the preference write.
                StatusBarCover.scheduleRebuild(a)
                owner.updateBrightnessSection(root)
            }
            12 -> {
                // Same as kind 4.
                if (owner.hubSelected) return
                val a = owner.activity
                LyricCipher.outlineEnabled = p1
                a.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("lyric_outline_enabled", p1).apply()
                owner.bindOutlinedText(root)
                LyricWindowController.requestRedraw()
            }
            else -> {
                // Same as kind 7.
                if (owner.cardsLocked) return
                if (GearboxStateStore.isOn(owner.activity)) {
                    owner.bindAuxToggle(root)
                } else {
                    GearboxStateStore.setOn(owner.activity, p1)
                }
            }
        }
    }
}
