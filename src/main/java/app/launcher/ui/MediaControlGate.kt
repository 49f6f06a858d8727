package app.launcher.ui

/**
 * The music card's listener on the lyric window switch, kept in
 * [app.lyrics.LyricWindowController.listeners]: the card's lyric toggle follows the switch.
 */
class MediaControlGate(private val kind: Int, private val controller: MusicCoverController) {
    fun onEnabledChanged(enabled: Boolean) {
        val host = controller.host
        host.runOnUiThread {
            if (host.isReady()) controller.updateLyricToggle(enabled)
        }
    }
}
