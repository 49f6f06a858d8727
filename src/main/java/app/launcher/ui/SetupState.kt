package app.launcher.ui

import android.content.Context
import app.util.LauncherUtils

/** Whether the first-launch setup wizard has been completed (FirstLaunchSetup stores the flag). */
object SetupState {
    fun isComplete(context: Context): Boolean =
        LauncherUtils.getPrefs(context).getBoolean("first_launch_setup_complete", false)
}
