package app.boot

import com.fenvevia.qiangu.launcher.MainActivity

/** On each desktop resume the launcher checks that it is still the default home app. */
object DesktopHelper {
    fun refresh(activity: MainActivity) {
        DefaultHomeHelper.checkDefaultHome(activity, "desktop_resume")
    }
}
