package app.launcher.ui

import android.content.Context

/**
 * A capped list of favourite keys kept in launcher_prefs under [prefKey] (comma separated, in
 * order). Adding and removing go through [entries]; [save] stores them and [refresh] lets the
 * owner redraw.
 */
class FavoritesList(
    context: Context,
    private val prefKey: String,
    private val maxEntries: Int,
    private val onChanged: () -> Unit
) {
    private val appContext: Context = context.applicationContext

    val entries: MutableList<String> =
        appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString(prefKey, null).orEmpty()
            .split(',').filter { it.isNotBlank() }.toMutableList()

    fun maxSize(): Int = maxEntries

    /** The count the limit toast names: the most entries the list takes. */
    fun summary(): Int = maxEntries

    fun save() {
        appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putString(prefKey, entries.joinToString(","))
            .apply()
    }

    fun refresh() {
        onChanged()
    }
}
