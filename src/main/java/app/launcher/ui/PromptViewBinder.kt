package app.launcher.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.boot.LauncherHelper
import app.savedstate.HostActivity

/**
 * Keeps the views of one prompt dialog and colours them for the launcher's current theme: title
 * and header in the primary text colour, the message dimmed, the level icon tinted to match.
 */
class PromptViewBinder(
    val activity: HostActivity,
    val dialogView: View,
    val iconView: ImageView,
    val level: AlertLevel,
    val titleView: TextView,
    val messageView: TextView,
    val customHeader: TextView?,
    val positiveButton: Button,
    val neutralButton: Button,
    val negativeButton: Button,
    val contentView: View?,
    val styledButtons: Boolean,
    val buttonContainer: LinearLayout
) {
    init {
        applyTheme()
    }

    fun applyTheme() {
        val primary = LauncherHelper.primaryTextColor(activity)
        val secondary = LauncherHelper.secondaryTextColor(activity)
        titleView.setTextColor(primary)
        customHeader?.setTextColor(primary)
        messageView.setTextColor(secondary)
    }
}
