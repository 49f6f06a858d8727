package app.boot

import android.content.Context
import android.content.SharedPreferences

/** The settings file that the PiP window layout reads its options from. */
object PendingForegroundLock {
    fun prefs(context: Context): SharedPreferences = LauncherPrefs.get(context)
}
