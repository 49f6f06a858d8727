package app.launcher.ui

/**
 * kind 0: the new TextureView has been laid out, so readiness is checked again.
 * kind 1: the retry timer; it resumes a pending autostart and gives up after five tries.
 */
class VideoWallTask(private val player: VideoWallPlayer, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> player.checkReadyAndStart()
            else -> {
                player.retryScheduled = false
                if (player.videoPath == null || !player.autoStart) return
                player.retryCount++
                if (player.retryCount > 5) {
                    player.failPending("retry-timeout")
                    return
                }
                player.resume()
            }
        }
    }
}
