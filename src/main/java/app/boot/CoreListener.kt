package app.boot

import android.content.Context
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/** Nav-bar side of a settings change that the vehicle Core reports. */
object CoreListener {
    /**
     * The nav bar's buttons give up their held state and take the current settings: with
     * [relayout] the bar is also re-read from the settings (attached or removed).
     */
    fun releaseNavBarButton(context: Context, relayout: Boolean) {
        val service = LauncherNavBarAccessibilityService.instance
        if (service == null) {
            updateNavBarState(context)
            return
        }
        service.handler.post {
            if (relayout) service.refreshNavBar() else service.refreshOverlays()
        }
    }
}
