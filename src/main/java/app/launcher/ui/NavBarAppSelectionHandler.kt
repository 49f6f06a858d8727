/*
 * Applies an app chosen for nav bar shortcut slot navIndex. The pick is rejected with a toast when
 * another of the four slots already holds the package. Unless checkPermission is set, it is also
 * rejected when the slot is empty and ActivityLauncher.checkAccessibility fails. Otherwise the
 * package is stored, a PrefKeyAppender for the slot's key is dispatched, and the nav bar and the
 * shortcut views under anchorView are refreshed.
 */
package app.launcher.ui

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import app.boot.LauncherHelper
import app.boot.NavBarOverlay
import app.launcher.ActivityLauncher
import app.launcher.nav.NavBarItem
import app.launcher.nav.NavShortcuts
import app.launcher.nav.PrefKeyAppender
import app.pip.NavBarController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

internal class NavBarAppSelectionHandler(
    private val navIndex: Int,
    private val anchorView: View,
    private val context: MainActivity,
    private val checkPermission: Boolean
) : (ActivityInfo) -> Unit {

    override fun invoke(info: ActivityInfo) {
        val pkg = info.packageName!!
        val trimmed = pkg.trim()
        // An app may sit in only one slot; picking the app this slot already holds is allowed.
        if (trimmed.isNotEmpty()) {
            // The scan includes slot navIndex itself, which is why a match is checked again
            // against this slot's own package.
            val otherSlotHasPkg = (0 until 4).any { idx ->
                NavShortcuts.getShortcutPackage(context, idx) == trimmed
            }
            if (otherSlotHasPkg) {
                val current = NavShortcuts.getShortcutPackage(context, navIndex)
                if (current != pkg) {
                    ToastHelper.showResource(context, false, R.string.settings_nav_shortcut_duplicate_package)
                    return
                }
            }
        }
        if (!checkPermission) {
            val current = NavShortcuts.getShortcutPackage(context, navIndex)
            // The accessibility check applies only when an empty slot is filled; replacing an
            // existing shortcut skips it.
            if (current.isNullOrBlank() && !ActivityLauncher.checkAccessibility(context, false, NavBarItem.SETTINGS, 0)) {
                val rootRef = NavBarOverlay.attachedRootRef
                val view = rootRef?.get() as View?
                val leftIndicator = view?.findViewById<View>(R.id.nav_indicator_left)
                val rightIndicator = view?.findViewById<ViewGroup>(R.id.nav_indicator_right)
                // The wording depends on the attached overlay: both indicators must exist and have
                // width. If the overlay root is gone, or either indicator is missing or zero wide,
                // the settings-screen message is used.
                val resId = if (leftIndicator != null && rightIndicator != null && leftIndicator.width > 0 && rightIndicator.width > 0) {
                    R.string.nav_settings_accessibility_required_toast
                } else {
                    R.string.settings_nav_shortcut_accessibility_required_toast
                }
                ToastHelper.showResource(context, false, resId)
                return
            }
        }
        // The package is stored before the dispatch and refresh calls below run.
        NavShortcuts.setShortcutPackage(navIndex, context, pkg)
        // navIndex must be a valid index into shortcutSlots.
        val cfg = NavShortcuts.shortcutSlots[navIndex]
        ActivityLauncher.dispatch(context, PrefKeyAppender(context, cfg.key, 0))
        LauncherHelper.requestNavRefresh()
        NavBarController.refreshNavBar(context)
        AppUtils.refreshShortcutViews(anchorView, context)
    }
}
