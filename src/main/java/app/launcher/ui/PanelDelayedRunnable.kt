/*
 * Runs deferred work for the music cover panel, chosen by kind: a later refresh, a playback update
 * request, an equalizer icon refresh, or a switch to equalizer mode. Every branch except the first
 * checks that the host is ready before acting.
 */
package app.launcher.ui

import app.music.MusicPlaybackHub
import app.settings.PanelController

class PanelDelayedRunnable(private val controller: MusicCoverController, private val kind: Int) : Runnable {

    override fun run() {
        val m = controller
        when (kind) {
            0 -> {
                m.refreshLater()
            }
            1 -> {
                if (m.host.isReady()) MusicPlaybackHub.requestUpdate(false, true)
            }
            2 -> {
                val a = m.host
                if (a.isReady() && a.isVisibleToUser()) m.refreshEqualizerIcon()
            }
            else -> {
                val a = m.host
                if (a.isReady()) PanelController.applyMode(a, HubPanel.Equalizer)
            }
        }
    }
}
