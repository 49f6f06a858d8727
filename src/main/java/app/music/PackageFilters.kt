package app.music

import android.content.Context

/** Package tests used to pick a music app to launch. */
object PackageFilters {
    @Volatile var appContext: Context? = null

    /** A non-blank package that is installed (has a launch intent). */
    val isInstalledFilter: (String?) -> Boolean = { pkg ->
        val context = appContext ?: MusicPlaybackHub.appContext
        !pkg.isNullOrBlank() && context != null && context.packageManager.getLaunchIntentForPackage(pkg) != null
    }
}
