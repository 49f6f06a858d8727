package app.localmusic

import android.media.session.MediaSession
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService

/** Transport controls from the system media session (steering-wheel keys, other apps). */
class MediaSessionCallback(private val service: LocalMusicPlaybackService) : MediaSession.Callback() {
    override fun onPlay() {
        val p = service.player ?: return
        if (!p.isPrepared()) {
            service.restorePlayback(autoPlay = true)
            return
        }
        if (!p.isPlaying) p.play()
        service.startForegroundNotification()
        service.publishState(false)
        service.scheduleProgressUpdate(true)
    }

    override fun onPause() {
        service.player?.pause()
        service.publishState(false)
        service.scheduleProgressUpdate(false)
        service.savePlaybackPosition(true)
    }

    override fun onStop() = onPause()

    override fun onSkipToNext() {
        service.hasSession()
        service.skipNext()
    }

    override fun onSkipToPrevious() {
        service.hasSession()
        service.skipPrevious()
    }

    override fun onSeekTo(pos: Long) {
        service.seekTo(pos)
    }
}
