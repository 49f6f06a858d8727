package app.localmusic

import android.content.Context

/** Decides whether the local music library must be read again. */
object LocalMusicRefresher {
    /** True when [force] asks for it, or the library is empty or marked changed, and no scan runs. */
    fun shouldRefresh(context: Context, force: Boolean): Boolean {
        if (LocalMusicState.scanning.get()) return false
        if (LocalMusicState.appContext == null) LocalMusicState.appContext = context.applicationContext
        return force || LocalMusicState.isDirty() || LocalMusicState.snapshot.tracks.isEmpty()
    }
}
