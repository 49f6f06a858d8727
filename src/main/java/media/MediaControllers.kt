package media

import android.content.Context
import android.media.session.MediaController

/** Helpers around the media sessions the monitor sees. */
object MediaControllers {
    /** The Kuwo song id last announced by the Kuwo car app, and the package that announced it. */
    @Volatile var kuwoSongId: Long = 0L
    @Volatile var kuwoPackage: String? = null

    /** The session the monitor follows now (the playing one, else the most recent). */
    fun activeController(context: Context): MediaController? = MediaSessionMonitor.currentController(context)

    /** True for this app's own built-in player. */
    fun isLocalPlayer(context: Context, packageName: String?): Boolean =
        packageName != null && packageName.trim() == context.applicationContext.packageName

    /** The music app used last, when no session is there to ask. */
    fun fallbackPackage(context: Context): String? =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_package", null)?.trim()?.takeIf { it.isNotEmpty() }
}
