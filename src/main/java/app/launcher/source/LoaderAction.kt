package app.launcher.source

import app.launcher.ui.DeskPanelController

/** Kind 0: the settings hub reloads its page (after the storage permission was granted). */
class LoaderAction(private val kind: Int, private val loader: DeskPanelController) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> loader.refresh()
        }
        return Unit
    }
}
