package app.boot

import android.content.Context
import app.launcher.control.BackgroundTask

/** What depends on the vehicle Core re-reads it once the Core was ensured or paused. */
object CoreServices {
    fun refresh(context: Context) {
        NavBarAcBridge.refreshIfConnected()
        LauncherSystemBars.refreshNavBarState(context.applicationContext)
        requestNavRefresh()
        // Theme monitors, car screen and traffic light, then (kind 4) the door warnings resync.
        BackgroundTask(context.applicationContext, true, 3).run()
    }
}
