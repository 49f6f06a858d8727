package app.settings

/**
 * Runs once the user agreed to close the settings panel while LAN uploads still run: the panel
 * hides, [immediate] or animated.
 */
internal class HidePanelCallback(private val immediate: Boolean, private val kind: Int) : () -> Unit {
    override fun invoke() {
        PanelController.hidePanel(immediate, uploadsConfirmed = true)
    }
}
