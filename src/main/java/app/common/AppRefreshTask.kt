package app.common

import android.content.Context
import app.launcher.ui.AppListHelper

/** Rebuilds the launcher's app-list snapshot off the main thread, for pickers that list apps. */
class AppRefreshTask(
    private val context: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        AppListHelper.reloadEntries(context)
    }
}
