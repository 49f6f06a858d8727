package app.localmusic

import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService

/** Whether a restore of the last track is still under way (then the screen keeps its state). */
object PlaybackGate {
    fun isBusy(): Boolean =
        PlaybackController.pendingContext != null ||
            synchronized(LocalMusicPlaybackService.restoreLock) { LocalMusicPlaybackService.pendingAutoPlay != null }
}
