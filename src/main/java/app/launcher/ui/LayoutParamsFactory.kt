package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.widget.FrameLayout
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R

/** Layout params of the overlay and panel hosts, and the notice shown when access is missing. */
object LayoutParamsFactory {
    /** The overlay shell's content fills its window. */
    fun contentParams(context: Context): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    /** A panel host fills the activity's content area. */
    fun forActivity(activity: HostActivity): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    /**
     * A notice with an OK button; with [showManageButton] a second button opens the all-files
     * access screen for this app.
     */
    fun showNotice(activity: HostActivity, title: String, message: String, showManageButton: Boolean, level: AlertLevel) {
        PopupController.showPromptDialog(
            activity,
            title,
            message,
            level = level,
            positiveText = activity.getString(android.R.string.ok),
            negativeText = if (showManageButton) activity.getString(R.string.notice_manage_file_access) else null,
            negativeListener = if (!showManageButton) null else android.content.DialogInterface.OnClickListener { _, _ ->
                runCatching {
                    activity.startActivity(
                        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                            .setData(Uri.parse("package:" + activity.packageName))
                    )
                }
            }
        )
    }
}
