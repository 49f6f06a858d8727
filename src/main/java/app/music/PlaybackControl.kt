package app.music

import android.content.Context

/** Transport for the third-party player the hub follows: its media session, else a media key. */
object PlaybackControl {
    fun previous(context: Context) {
        ThirdPartySessionWatch.controller?.transportControls?.skipToPrevious()
            ?: AppLabelFormatter.skipPrevFallback(context)
        MusicPlaybackHub.requestUpdate(false, true)
    }

    fun next(context: Context) {
        MusicAppResolver.sendNext(context)
        MusicPlaybackHub.requestUpdate(false, true)
    }

    fun toggle(context: Context) {
        MusicAppResolver.sendToggle(context)
        MusicPlaybackHub.requestUpdate(false, true)
    }
}
