package app.launcher.ui

import android.view.View
import app.callback.ResultCallback

/**
 * The switcher's answer to a [ViewToggleController.applyState] request (true when the car took
 * the command). On the main thread the toggle stops being busy; a refused command brings back
 * [previousState] and drops the pending restore. The panel then asks the car for the real state.
 */
class MusicAvailability(
    private val controller: ViewToggleController,
    private val targetState: Boolean,
    private val panelRoot: View,
    private val previousState: Boolean,
) : ResultCallback {

    override fun invoke(result: Any?): Any? {
        val accepted = result == true
        ReadyToastHelper.mainHandler.post {
            controller.busy = false
            if (!accepted && controller.lastState == targetState) {
                controller.lastState = previousState
                controller.restoreState = null
                controller.restoreAt = 0L
            }
            if (controller.listening || controller.persistent) {
                controller.updateViews(controller.lastState)
                controller.setEnabledState(true)
            }
            controller.refreshPanel(panelRoot)
        }
        return Unit
    }
}
