package app.music

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.launcher.ui.MediaAdapter
import app.launcher.ui.MusicPickerState
import com.fenvevia.qiangu.launcher.MusicAppPickerActivity
import com.fenvevia.qiangu.launcher.R
import java.lang.ref.WeakReference

object MusicPickerLauncher {
    var currentHost: MediaAdapter? = null
    var currentAdapter: MusicPickerAdapter? = null
    /**
     * Tasks keep the generation they were created with and drop their results once it has moved
     * on.
     */
    var currentGeneration = 0
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Weak, so this object does not keep the picker state alive.
     */
    var pickerReference = WeakReference<MusicPickerState?>(null)

    fun buildSubtitle(state: MusicPickerState): String {
        val musicAppCount = MusicAppResolver.getMusicPackages(state.host).size
        return state.host.getString(R.string.music_app_count, musicAppCount)
    }

    fun launchPicker(context: Context) {
        runCatching {
            val intent = Intent(context.applicationContext, MusicAppPickerActivity::class.java).apply {
                // NEW_TASK allows starting from a context that is not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            // A failure to start is swallowed.
            context.startActivity(intent)
        }
    }
}
