package app.music

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper

/**
 * The third-party media session that the hub follows. The hub attaches [sessionCallback] to the
 * selected session; each change of play state or metadata asks the hub for a rebuild.
 */
object ThirdPartySessionWatch {
    val lock = Any()
    val handler = Handler(Looper.getMainLooper())
    @Volatile var appContext: Context? = null
    @Volatile var controller: MediaController? = null
    @Volatile var callback: MediaController.Callback? = null

    val sessionCallback: MediaController.Callback
        get() = object : MediaController.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackState?) {
                MusicPlaybackHub.requestUpdate(false, true)
            }

            override fun onMetadataChanged(metadata: MediaMetadata?) {
                MusicPlaybackHub.requestUpdate(false, false)
            }

            override fun onSessionDestroyed() {
                synchronized(lock) {
                    controller = null
                    callback = null
                }
                MusicPlaybackHub.requestUpdate(true, false)
            }
        }
}
