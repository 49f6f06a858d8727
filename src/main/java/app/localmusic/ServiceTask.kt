package app.localmusic

import app.apps.ActionDispatcher1
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService

/**
 * The service's delayed jobs: kind 0 loads the cover of the waiting track, kind 1 retries expanding
 * a restored queue once the library has loaded, kind 2 retries a restore while user state loads.
 */
class ServiceTask(private val service: LocalMusicPlaybackService, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val track = service.fallbackTrack ?: return
                val callback = ActionDispatcher1(service, track.key, track, 1)
                ArtworkLoader.load(service, track, true) { result -> callback.invoke(result) }
            }
            1 -> service.expandQueueFromLibrary(LocalMusicState.snapshot)
            else -> service.restorePlayback(service.restoreRetryApply)
        }
    }
}
