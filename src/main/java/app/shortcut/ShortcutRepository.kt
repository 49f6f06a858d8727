package app.shortcut

import android.content.Context
import app.launcher.ShortcutPickerSnapshot
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity

/** Where the shortcut picker gets its lists from. */
object ShortcutRepository {
    @JvmField
    val EMPTY: ShortcutPickerSnapshot = emptyList()

    /** The app list loaded earlier, or null when none has been loaded yet. */
    @JvmStatic
    fun loadCached(context: Context): ShortcutPickerSnapshot? = ShortcutPickerActivity.cachedEntries

    /** Queries the launchable apps again (and keeps them as the cached list). */
    @JvmStatic
    fun queryApps(context: Context): ShortcutPickerSnapshot = ShortcutPickerActivity.preload(context)

    /** The shortcut bar's stored components ("package/activity"), in stored order. */
    @JvmStatic
    fun queryShortcuts(context: Context): List<String> {
        val raw = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("shortcut_components", null) ?: return emptyList()
        return raw.split("|").filter { it.isNotEmpty() }
    }
}
