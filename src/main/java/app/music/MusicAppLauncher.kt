package app.music

import android.content.Context
import app.localmusic.LocalMusicLauncher

/** Opens the built-in player, which lives inside the launcher rather than as its own app. */
object MusicAppLauncher {
    fun openInLauncher(context: Context) = LocalMusicLauncher.launch(context, true)
}
