/*
 * Holds the picker's shared state and opens the picker screen. Load tasks read currentHost,
 * currentAdapter and currentGeneration to tell whether their results still apply. pickerReference
 * weakly keeps the cover controller for titles and refreshes, and mainHandler posts work to the
 * main thread.
 */
package app.music

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.launcher.ui.MediaAdapter
import app.launcher.ui.MusicCoverController
import com.fenvevia.qiangu.launcher.MusicAppPickerActivity
import com.fenvevia.qiangu.launcher.R
import java.lang.ref.WeakReference

object MusicPickerLauncher {
    var currentHost: MediaAdapter? = null
    var currentAdapter: AppListAdapter? = null
    var currentGeneration = 0
    val mainHandler = Handler(Looper.getMainLooper())
    var pickerReference = WeakReference<MusicCoverController?>(null)

    var activityRef = WeakReference<Activity?>(null)

    /** Where no dialog can be shown, the picker opens as its own screen. */
    fun openFallback(context: Context) = launchPicker(context)

    /**
     * Uses the number of music packages the resolver currently reports.
     */
    fun buildSubtitle(state: MusicCoverController): String {
        val musicAppCount = MusicAppResolver.getMusicPackages(state.host).size
        return state.host.getString(R.string.music_app_count, musicAppCount)
    }

    /** The picker dialog's title: how many music apps there are to choose from. */
    fun titleFor(provider: Any?): String {
        // Falls back to the weakly held controller, and gives an empty title when neither is
        // available.
        val state = provider as? MusicCoverController ?: pickerReference.get() ?: return ""
        val count = MusicAppResolver.getMusicPackages(state.host).size
        return if (count == 0) state.host.getString(R.string.music_app_none)
        else state.host.getString(R.string.music_app_count_format, count)
    }

    fun launchPicker(context: Context) {
        // Any failure to start the activity is swallowed, leaving the call with no effect.
        runCatching {
            val intent = Intent(context.applicationContext, MusicAppPickerActivity::class.java).apply {
                // NEW_TASK lets the start succeed when context is not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            context.startActivity(intent)
        }
    }
}
