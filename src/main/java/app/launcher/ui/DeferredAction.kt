/*
 * A zero-argument callback that applies a boolean to one of two controllers, chosen by mode. Mode
 * 0 updates a ViewToggleController's views and enables it unless it is busy. Mode 1 stores and
 * applies a TrunkPanelController's checked state and enables it. Each does nothing if its
 * controller is no longer listening or enabled.
 */
package app.launcher.ui

import android.view.View

class DeferredAction private constructor(
    val mode: Int,
    val target: Any,
    val value: Boolean,
) : () -> Any {
    constructor(target: ViewToggleController, view: View, value: Boolean) : this(0, target, value)

    constructor(target: TrunkPanelController, value: Boolean, view: View) : this(1, target, value)

    override fun invoke(): Any {
        when (mode) {
        0 -> {
                val controller = target as ViewToggleController
                if (controller.listening) {
                    controller.updateViews(value)
                    controller.setEnabledState(!controller.busy)
                }
        }
        else -> {
                val controller = target as TrunkPanelController
                if (controller.enabled) {
                    controller.checked = value
                    controller.applyChecked(value)
                    controller.applyEnabled(true)
                }
        }
        }
        return Unit
    }
}
