package app.localmusic

import android.content.Context

/** The built-in player's step once the desktop is ready after boot. */
object AcIntReader {
    /**
     * With "auto play on desktop" on, the last queue comes back and plays from the saved position
     * (8 tries while the user-state store is still loading); otherwise nothing starts.
     */
    fun prepare(context: Context) {
        if (!LocalMusicUtils.isAutoPlayOnDesktop(context)) return
        LocalMusicUtils.restorePlayback(context.applicationContext, true, 8)
    }
}
