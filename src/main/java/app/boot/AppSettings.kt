package app.boot

import android.content.Context
import android.content.SharedPreferences

/** The app's settings file. */
object AppSettings {
    fun prefs(context: Context): SharedPreferences = LauncherPrefs.get(context)
}
