/*
 * Forwards a navigation click to HomeCompanyNavigator by kind: kinds 0 and 1 launch the saved nav
 * app, 2 goes home, any other value goes to the company destination.
 */
package app.launcher.ui

import android.view.View
import app.boot.NavDestination

class NavClickListener(
    val owner: HomeCompanyNavigator,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                owner.launchSavedNavApp()
            }
            1 -> {
                owner.launchSavedNavApp()
            }
            2 -> {
                owner.navigateToDestination(NavDestination.HOME)
            }
            else -> {
                owner.navigateToDestination(NavDestination.COMPANY)
            }
        }
    }
}
