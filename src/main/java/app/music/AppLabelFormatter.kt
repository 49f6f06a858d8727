package app.music

import android.media.session.MediaSession

/**
 * Which media session the hub treats as the built-in player's: the token and package the local
 * player last published, and when.
 */
object AppLabelFormatter {
    val lock = Any()
    @Volatile var sessionToken: MediaSession.Token? = null
    @Volatile var packageName: String? = null
    @Volatile var updatedAt = 0L
}
