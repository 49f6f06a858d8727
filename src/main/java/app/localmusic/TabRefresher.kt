/*
 * Clears the activity's pending title, index and state. It refreshes browsing at once if the
 * activity is started, and otherwise passes the cleared state to pendingEvent.
 */
package app.localmusic

import androidx.lifecycle.Lifecycle
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

internal class TabRefresher(private val activity: LocalMusicActivity) {
    fun refresh() = refreshTabs()

    fun refreshTabs() {
        val activity = activity
        // Finishing or destroyed activities are left untouched.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.pendingTitle = ""
        activity.pendingIndex = -1
        activity.pendingState = emptyList()
        if (activity.lifecycle.currentState >= Lifecycle.State.STARTED) {
            activity.refreshBrowse(UiDispatcher.refreshMode)
            return
        }
        activity.pendingEvent?.update(activity.pendingState)
    }
}
