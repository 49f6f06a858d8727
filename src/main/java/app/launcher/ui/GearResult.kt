package app.launcher.ui

/** The gear-settings row of the app list, shown first when a gear entry exists. */
object GearResult : AppListEntry
