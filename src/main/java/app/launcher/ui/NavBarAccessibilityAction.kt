/*
 * Updates a desk panel's status-bar section depending on whether
 * LauncherNavBarAccessibilityService has a live instance. With one, it checks the switch, enables
 * StatusBarCover, requests phone-state permission and refreshes DeviceFeatureFlags. It also hides
 * the system status bar when row one is visible and rebinds the row. Without one, it shows the
 * install hint as a toast and only rebinds the row. Mode 0 also runs setupStatusBarSection, and
 * every other mode takes the second branch.
 */
package app.launcher.ui

import android.view.View
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import app.statusbar.StatusBarCover
import app.launcher.nav.DeviceFeatureFlags
import app.boot.SystemBarVisibility
import app.widget.ToggleSwitch

internal class NavBarAccessibilityAction(
    private val owner: DeskPanelController,
    private val view: View,
    private val switchView: ToggleSwitch,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> {
                if (LauncherNavBarAccessibilityService.instance != null) {
                    // ignoreCoverChange is true only while setChecked(true) runs, marking that
                    // check as programmatic for the owner, and is cleared before the calls below.
                    owner.ignoreCoverChange = true
                    switchView.setChecked(true)
                    owner.ignoreCoverChange = false
                    val activity = owner.activity
                    StatusBarCover.setEnabled(activity, true)
                    owner.requestPhoneStatePermission()
                    DeviceFeatureFlags.refresh(activity)
                    if (DeskPanelController.isRowOneVisible(view)) {
                        SystemBarVisibility.setHidden(SystemBarVisibility.STATUS_BAR, true)
                    }
                    owner.bindStatusBarRow(view)
                    // Visibility is read again after bindStatusBarRow rather than reusing the
                    // earlier result.
                    if (DeskPanelController.isRowOneVisible(view)) {
                        owner.setupStatusBarSection(view)
                    }
                } else {
                    ToastUtils.show(owner.activity, true, R.string.launcher_nav_service_install_desc)
                    owner.bindStatusBarRow(view)
                }
            }
            else -> {
                if (LauncherNavBarAccessibilityService.instance != null) {
                    owner.ignoreCoverChange = true
                    switchView.setChecked(true)
                    owner.ignoreCoverChange = false
                    val activity = owner.activity
                    StatusBarCover.setEnabled(activity, true)
                    owner.requestPhoneStatePermission()
                    DeviceFeatureFlags.refresh(activity)
                    if (DeskPanelController.isRowOneVisible(view)) {
                        SystemBarVisibility.setHidden(SystemBarVisibility.STATUS_BAR, true)
                    }
                    owner.bindStatusBarRow(view)
                } else {
                    ToastUtils.show(owner.activity, true, R.string.launcher_nav_service_install_desc)
                    owner.bindStatusBarRow(view)
                }
            }
        }
    }
}
