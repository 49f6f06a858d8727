package app.localmusic

import android.content.Intent
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService

/**
 * Work posted onto the playback service's handler: kind 4 cycles the play mode, 14 handles an
 * intent, 15 takes the pending queue.
 */
class ServiceAction(
    private val service: LocalMusicPlaybackService,
    private val kind: Int,
    private val payload: Any? = null,
) : Runnable {
    override fun run() {
        when (kind) {
            4 -> {
                service.cyclePlayMode()
                service.pushPlayModeState()
            }
            14 -> service.handleIntent(payload as Intent)
            15 -> service.applyPendingQueue()
        }
    }
}
