package app.features

import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/** The licence-gated features (nav-bar app slots, climate items, spectrum) are read again. */
object FeatureRegistry {
    fun reload() {
        val service = LauncherNavBarAccessibilityService.instance ?: return
        service.handler.post { service.navBar?.refreshLayout() }
    }
}
