package app.music

import android.content.Context
import app.localmusic.LocalMusicLauncher

/** Opens the built-in player where a music app cannot be launched. */
object MainHandler {
    fun openLocalMusic(context: Context) = LocalMusicLauncher.launch(context, true)
}
