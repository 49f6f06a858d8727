/*
 * Applies the stored width and height to the view through DeskPanelController.setHeightAndMargin
 * each time run is called.
 */
package app.launcher.ui

import android.view.View

class ViewOffsetTask(
    private val host: DeskPanelController,
    private val view: View,
    private val width: Int,
    private val height: Int,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> DeskPanelController.setHeightAndMargin(view, width, height)
            else -> DeskPanelController.setHeightAndMargin(view, width, height)
        }
    }
}
