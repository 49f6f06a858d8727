/*
 * Click handler for a navigation bar item; the constructor picks the kind by the order of index
 * and view. Kind 0 clears the item's shortcut package and refreshes the bar while the item is
 * enabled, otherwise it toggles with false; kind 1 only toggles, passing whether the item was
 * enabled.
 */
package app.launcher.ui

import android.view.View
import app.boot.LauncherHelper
import app.launcher.nav.NavShortcuts
import app.pip.NavBarController
import com.fenvevia.qiangu.launcher.MainActivity

class NavBarToggleClickListener private constructor(
    private val kind: Int,
    private val host: MainActivity,
    private val index: Int,
    private val view: View
) : View.OnClickListener {

    constructor(host: MainActivity, index: Int, view: View) : this(0, host, index, view)

    constructor(host: MainActivity, view: View, index: Int) : this(1, host, index, view)

    override fun onClick(v: View?) {
        when (kind) {
            0 -> if (DialogHelper.isNavItemEnabled(host, index)) {
                // A null package removes the shortcut from this slot.
                NavShortcuts.setShortcutPackage(index, host, null)
                // The refresh request and the bar redraw both follow the change, then the clicked
                // view is highlighted.
                LauncherHelper.requestNavRefresh()
                NavBarController.refreshNavBar(host)
                DialogHelper.highlightNavItem(view, host)
            } else {
                DialogHelper.toggleNavItem(index, view, host, false)
            }
            else -> if (DialogHelper.isNavItemEnabled(host, index)) {
                DialogHelper.toggleNavItem(index, view, host, true)
            } else {
                DialogHelper.toggleNavItem(index, view, host, false)
            }
        }
    }
}
