package app.settings

/** Callbacks the panel controller hands to the settings hub. */
internal object PanelCallbacks {
    /** The hub host is ready: a navigation waiting for it runs at once. */
    val onHostReady: () -> Any? = { PanelController.runPendingNavigation() }
}
