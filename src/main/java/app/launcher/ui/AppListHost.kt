package app.launcher.ui

/** What shows the app grid ([AppListAdapter2]): the app-list overlay or the app-list screen. */
interface AppListHost {
    /** The app list is read again (after an app was uninstalled, hidden or renamed). */
    fun refresh()
}
