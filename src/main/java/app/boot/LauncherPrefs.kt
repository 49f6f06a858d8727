/*
 * Opens the launcher's private "launcher_prefs" SharedPreferences file, reached under several
 * names.
 */
package app.boot

import android.content.Context
import android.content.SharedPreferences

/** The launcher's settings file, "launcher_prefs". */
object LauncherPrefs {
    private const val NAME = "launcher_prefs"

    @JvmStatic
    val shared: LauncherPrefs
        get() = this

    /**
     * The application context is used, so holding the result does not keep an activity alive.
     */
    @JvmStatic
    fun get(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun of(context: Context): SharedPreferences = get(context)

    fun getPrefs(context: Context): SharedPreferences = get(context)
}
