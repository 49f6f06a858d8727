/*
 * Two shared actions: REFRESH repaints an open picker for the current theme, and UPDATE_PLAYBACK
 * asks MusicPlaybackHub for a playback update.
 */
package app.music

import app.boot.LauncherHelper

class MusicRefreshAction(val kind: Int) : () -> Unit {
    companion object {
        val REFRESH = MusicRefreshAction(0)
        val UPDATE_PLAYBACK = MusicRefreshAction(1)
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                val host = MusicPickerLauncher.currentHost
                // Does nothing unless a host is showing and the weakly held picker state is still
                // alive.
                if (host == null || !host.isShowing()) return
                val state = MusicPickerLauncher.pickerReference.get() ?: return
                LauncherHelper.syncDesktopNightMode(state.host)
                // Reads the theme text color again after the night-mode sync, then redraws the
                // list and recounts the subtitle.
                MusicPickerLauncher.currentAdapter?.let { adapter ->
                    adapter.textColor = LauncherHelper.getThemeTextColor(state.host)
                    adapter.notifyDataSetChanged()
                }
                MusicPickerLauncher.currentHost?.setSubtitle(MusicPickerLauncher.buildSubtitle(state))
            }
            else -> MusicPlaybackHub.requestUpdate(false, false)
        }
    }
}
