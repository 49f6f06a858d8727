package app.boot

import android.content.Context
import app.savedstate.ThemeState
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * Applies a timed theme switch on a ready desktop (posted by [ThemeApplyRunnable] mode 0 with
 * kind 1): the night mode is set when it changed, the desktop and the car screen follow it, and
 * the desktop is laid out again.
 */
class FileCopier(
    val themeMode: Int,
    val kind: Int,
    val context: Context,
    val activity: MainActivity,
    val night: Boolean,
) : Runnable {
    override fun run() {
        if (ThemeState.current != themeMode) ThemeState.applyMode(themeMode)
        LauncherHelper.syncDesktopNightMode(context)
        ThemeCarScreen.applyCarScreenMode(context, night)
        activity.refreshLayout()
    }
}
