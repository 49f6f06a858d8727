package media

import android.content.Context

/** The music app last played through, as the playback hub stores it ("music_last_package"). */
object LastMediaPackage {
    fun read(context: Context): String? =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_package", null)
}
