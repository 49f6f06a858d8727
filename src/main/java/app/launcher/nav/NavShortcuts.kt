/*
 * Saves and reads the package name assigned to each of four nav-bar shortcut slots. The names live
 * in the launcher_prefs SharedPreferences, under a key that ActivityLauncher.scopedKey builds from
 * the slot index.
 */
package app.launcher.nav

import android.content.Context
import app.launcher.ActivityLauncher

/** 底部导航栏快捷图标槽位：应用包名保存 / 读取。 */
object NavShortcuts {
    val shortcutSlots: List<NavBarItem> = listOf(
        NavBarItem.APP_SHORTCUT_0,
        NavBarItem.APP_SHORTCUT_1,
        NavBarItem.APP_SHORTCUT_2,
        NavBarItem.APP_SHORTCUT_3,
    )

    val shortcutResIds: IntArray = intArrayOf(2131296461, 2131296462, 2131296463, 2131296464)

    @JvmStatic
    fun getShortcutPackage(context: Context, index: Int): String? {
        // An index outside 0..3 gives null; that range matches the four entries of shortcutSlots.
        if (index !in 0..3) return null
        ActivityLauncher.ensurePrefs(context)
        val stored = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString(ActivityLauncher.scopedKey(context, "nav_bar_app_shortcut_pkg_$index"), null)
        // Stored values are trimmed, and an empty result reads as null.
        return stored?.trim()?.takeIf { it.isNotEmpty() }
    }

    @JvmStatic
    fun setShortcutPackage(index: Int, context: Context, packageName: String?) {
        if (index !in 0..3) return
        ActivityLauncher.ensurePrefs(context)
        val editor = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
        val key = ActivityLauncher.scopedKey(context, "nav_bar_app_shortcut_pkg_$index")
        // A null or blank name removes the key, so setShortcutPackage(1, ctx, "  ") clears slot 1.
        // apply writes the change in the background.
        val value = packageName?.trim()?.takeIf { it.isNotEmpty() }
        if (value == null) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        editor.apply()
    }
}
