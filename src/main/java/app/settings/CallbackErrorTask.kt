package app.settings

import android.content.Context
import android.view.View
import app.launcher.ui.HubType

/**
 * Runs when the settings overlay could not be attached: the hub opens as
 * SettingsPanelActivity on the same page instead.
 */
internal class CallbackErrorTask(
    private val context: Context,
    private val type: HubType,
    private val returnFocusView: View?,
    private val kind: Int
) : Runnable, (Context) -> Unit {
    override fun run() {
        PanelController.startSettingsActivity(context, type)
        returnFocusView?.requestFocus()
    }

    /** The overlay failed on [failedContext]'s side: the activity opens instead. */
    override fun invoke(failedContext: Context) = run()
}
