package app.localmusic

import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/** The local music screen while it is open. */
object LocalMusicRef {
    fun current(): LocalMusicActivity? = LocalMusicActivity.activityRef?.get()
}
