package app.launcher.ui

/** One tab of a settings-hub page: the layout inflated into the page's container. */
data class TabSpec(val layoutRes: Int)
