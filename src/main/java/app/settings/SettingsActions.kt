package app.settings

/** Actions on the settings overlay that other code posts to the main thread. */
object SettingsActions {
    /** Raises the shown settings overlay above windows opened after it. */
    val bringToFront: () -> Unit = { PanelController.panelState.bringToFront() }
}
