package app.launcher.ui

import app.savedstate.HostActivity

/** A plain message dialog with an OK button, from string resources. */
object MessageDialogs {
    fun show(activity: HostActivity, titleRes: Int, messageRes: Int, cancelable: Boolean) {
        PopupController.showPromptDialog(
            activity,
            activity.getString(titleRes),
            activity.getString(messageRes),
            level = AlertLevel.INFO,
            positiveText = activity.getString(android.R.string.ok),
            cancelable = cancelable
        )
    }
}
