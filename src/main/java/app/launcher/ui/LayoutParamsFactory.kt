package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.boot.LauncherHelper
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
     * The text of a hub tile in the dock rail follows the tile's [scale]; each text view keeps its
     * first size where LauncherHelper.restoreTextSizes reads it, so scaling again starts from it
     * and leaving the dock puts it back.
     */
    fun applyTileStyle(context: Context, view: View, scale: Float) {
        if (view is TextView) {
            val base = view.getTag(R.id.tag_original_scale) as? Float ?: view.textSize.also {
                view.setTag(R.id.tag_original_scale, it)
            }
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * scale)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) applyTileStyle(context, view.getChildAt(i), scale)
        }
    }

    /** The rounded card background of a dock tile, in the accent colour when [selected]. */
    fun tileBackground(context: Context, selected: Boolean): Drawable =
        GradientDrawable().apply {
            cornerRadius = AppUtils.dpToPx(context, 12).toFloat()
            setColor(
                if (selected) LauncherHelper.getThemeTextColor(context) and 0x33FFFFFF
                else LauncherHelper.cardBackgroundColor(context)
            )
        }

    /** A dock tile keeps at least 4 dp between its content and its rounded edge. */
    fun applyTilePadding(context: Context, view: View) {
        val min = AppUtils.dpToPx(context, 4)
        view.setPadding(
            view.paddingLeft.coerceAtLeast(min), view.paddingTop.coerceAtLeast(min),
            view.paddingRight.coerceAtLeast(min), view.paddingBottom.coerceAtLeast(min)
        )
    }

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
