package app.boot

import android.content.Context

/** What depends on the vehicle Core re-reads it once the Core was ensured or paused. */
object CoreServices {
    fun refresh(context: Context) {
        NavBarAcBridge.refreshIfConnected()
        LauncherSystemBars.refreshNavBarState(context.applicationContext)
        requestNavRefresh()
    }
}
