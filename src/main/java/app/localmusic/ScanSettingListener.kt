/*
 * Checked-change listener that stores a switch state in local_music_prefs. Mode 0 writes
 * scan_media_store and then notifies LocalMusicState, and any other mode writes scan_on_open. Both
 * skip the write while activity.bindingSettings is true.
 */
package app.localmusic

import android.content.Context
import android.widget.CompoundButton
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

internal class ScanSettingListener(private val mode: Int, private val activity: LocalMusicActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (mode) {
            0 -> {
                if (!activity.bindingSettings) {
                    // apply() updates the in-memory preferences at once and saves to disk in the
                    // background. Any read of scan_media_store made by onScanSourceChanged
                    // therefore already sees the new value.
                    activity.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).edit().putBoolean("scan_media_store", isChecked).apply()
                    LocalMusicState.onScanSourceChanged(activity)
                }
            }
            else -> {
                // Only the preference changes here, with no notification; LocalMusicTaskRunnable
                // code 2 reads it on its next run.
                if (!activity.bindingSettings) {
                    activity.applicationContext
                        .getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("scan_on_open", isChecked)
                        .apply()
                }
            }
        }
    }
}
