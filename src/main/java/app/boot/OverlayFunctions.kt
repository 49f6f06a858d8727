package app.boot

/** The app-list overlay's callbacks, handed to the overlay shell. */
object OverlayFunctions {
    /** Once the overlay is hidden: package changes no longer concern it and its views let go. */
    val afterHide: () -> Any? = {
        AppListOverlay.unregisterReceiver()
        AppListOverlay.clearOverlayViews()
    }
}
