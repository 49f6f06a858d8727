package app.launcher.ui

/** One row of the app drawer: an app, the gear entry or the separator before system apps. */
interface AppListEntry

/** The sorted drawer rows of one app-list load. */
class AppListSnapshot(val entries: List<AppListEntry>) {
    val apps: List<AppListEntry> get() = entries
}
