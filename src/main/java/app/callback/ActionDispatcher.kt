package app.callback

import app.tasks.ui.UiActionRunnable
import app.update.AppUpdateManager

/**
 * A progress callback selected by [kind]:
 *   - 24: an update download's percentage goes to its progress display ([target]) on the main
 *     thread ([UiActionRunnable] kind 17).
 */
class ActionDispatcher(val kind: Int, val target: Any) : (Int) -> Any? {
    override fun invoke(percent: Int): Any? {
        AppUpdateManager.mainHandler.post(UiActionRunnable(percent, target, 17))
        return Unit
    }
}
