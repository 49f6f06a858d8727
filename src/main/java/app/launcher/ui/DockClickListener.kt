/*
 * Each tap is routed by kind: settings rows launch a system screen as a new task, and colour rows
 * open a dialog holding a row of swatches. Picking a swatch saves the colour to the preferences,
 * redraws the row, reapplies the desktop appearance and closes the dialog.
 */
package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Ref

/**
 * Rows of the hub's dock and notification pages, by kind: 20 the dock background colour, 21 the
 * dock icon colour, 27 the launcher's notification settings, 28 the notification-listener access
 * screen, 29 the top flag page.
 */
class DockClickListener(
    val panel: DeskPanelController,
    val root: View,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val activity = panel.activity
        // Every other kind, 29 included, opens the Extras page.
        when (kind) {
            20 -> pickColor("dock_bg_color", R.id.row_dock_bg_color)
            21 -> pickColor("dock_icon_color", R.id.row_dock_icon_color)
            27 -> openSettings(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            )
            28 -> openSettings(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            else -> panel.showPage(root, HubType.Extras, false, true)
        }
    }

    private fun openSettings(intent: Intent) {
        val activity = panel.activity
        // Any exception thrown by startActivity, such as no screen handling the action, is caught
        // and shown as a toast instead of crashing.
        runCatching { activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { ToastHelper.showResource(activity, false, R.string.settings_unavailable) }
    }

    /** A row of colour swatches; the tapped colour is stored under [key] and the desktop recoloured. */
    private fun pickColor(key: String, rowId: Int) {
        val activity = panel.activity
        // The swatch listeners are created before the dialog exists, so they reach it through this
        // ref, which is filled once the dialog is shown below.
        val dialogRef = Ref.ObjectRef<AppDialog?>()
        val swatches = LinearLayout(activity)
        val size = DialogHelper.dpToPx(activity, 40)
        val gap = DialogHelper.dpToPx(activity, 8)
        for (color in SWATCHES) {
            val swatch = View(activity)
            swatch.setBackgroundColor(color)
            swatch.setOnClickListener {
                // apply() updates the in-memory preferences at once, so the appearance pass below
                // already sees the new colour under the same key.
                activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putInt(key, color).apply()
                root.findViewById<View>(rowId)?.invalidate()
                // With no appearance controller the colour is only stored, and shows up on the
                // next appearance pass.
                activity.appearanceController?.applyAppearance(true, false, false)
                dialogRef.element?.dismiss()
            }
            swatches.addView(swatch, LinearLayout.LayoutParams(size, size).apply { marginEnd = gap })
        }
        dialogRef.element = DialogHelper.showContentDialog(activity, activity.getString(R.string.title_color_alpha), swatches)
    }

    companion object {
        /**
         * Swatches appear left to right in this order.
         */
        private val SWATCHES = intArrayOf(
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
            Color.parseColor("#1E88E5"), Color.parseColor("#43A047"), Color.parseColor("#E53935"), Color.parseColor("#FB8C00"),
        )
    }
}
