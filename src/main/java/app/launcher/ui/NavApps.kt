package app.launcher.ui

import android.content.Context

object NavApps {
    /** The app can be offered: it is installed and has a launcher entry. */
    fun isAvailable(context: Context, app: NavApp): Boolean =
        runCatching { context.packageManager.getLaunchIntentForPackage(app.packageName) != null }.getOrDefault(false)
}
