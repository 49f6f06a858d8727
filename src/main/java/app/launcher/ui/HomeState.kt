package app.launcher.ui

import com.fenvevia.qiangu.launcher.MainActivity

/**
 * The home card and the weather card beside it: the appearance pass recolours both and relays the
 * weather rows out after the card set changed.
 */
class HomeState(val host: MainActivity, val weatherCard: NavBarStyler) {
    /** Recolours the home and company navigation icons for the current theme. */
    fun refreshAppearance() {
        if (!host.isReady()) return
        host.homeController().updateIconTint()
        host.homeController().refreshNavIcon()
    }
}
