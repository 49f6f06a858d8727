package app.launcher.nav

import app.launcher.ui.LocalAdbAuthorizer
import com.fenvevia.qiangu.launcher.MainActivity

/** Asks again for the local ADB authorisation, with the desktop's connecting banner shown. */
object AuthPromptLauncher {
    @JvmStatic
    fun launch(activity: MainActivity) {
        // Flag 2 shows the banner; the banner itself reports the outcome, so nothing follows.
        LocalAdbAuthorizer.attemptAuthorization(activity.localAdbAuthorization, false, {}, 2)
    }
}
