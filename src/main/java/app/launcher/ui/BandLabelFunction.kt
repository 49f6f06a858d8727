package app.launcher.ui

/** A blank cell of the app grid ([AppListAdapter2]): it takes an app cell and shows nothing. */
object BandLabelFunction
