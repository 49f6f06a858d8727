/*
 * Handles a pick from the popup by its index. The index is looked up in options, and a pick equal
 * to the current threshold writes nothing and refreshes nothing.
 */
package app.localmusic

import android.content.Context
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/** The skip-short popup's choice: stores the chosen threshold in seconds. */
class AppEntry(
    private val options: IntArray,
    private val current: Int,
    private val activity: LocalMusicActivity,
) : (Any) -> Unit {
    override fun invoke(index: Any) {
        // An index outside options, e.g. 5 for a four-entry array, gives null and the pick is
        // ignored.
        val seconds = options.getOrNull((index as Number).toInt()) ?: return
        if (seconds == current) return
        activity.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
            .edit().putInt("skip_short_sec", seconds).apply()
        activity.refreshSettingsUi()
    }
}
