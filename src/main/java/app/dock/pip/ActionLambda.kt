package app.dock.pip

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import app.boot.AdbStateNotifier
import app.boot.LauncherHelper
import app.launcher.nav.AppViewHolder
import app.launcher.nav.ItemViewHolder
import app.launcher.task.DockActionTask
import app.launcher.ui.AlertLevel
import app.launcher.ui.AppDialog
import app.launcher.ui.AppEntry
import app.launcher.ui.AppListAdapter2
import app.launcher.ui.JourneyStatsPanel
import app.launcher.ui.PromptDialogUtil
import app.launcher.ui.ReceivePanelController
import app.launcher.ui.UninstallClickListener
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.journey.JourneyStatsSnapshot
import kotlin.jvm.internal.Ref

/**
 * Small jobs posted back to the UI thread, chosen by [kind]; [receiver], [first] and [second]
 * are cast per kind:
 * - 0: the end of a popup's dismiss animation (closing flag, dialog holder, popup).
 * - 2: asks to uninstall an app of the app list (adapter, package, row).
 * - 8: shows a journey statistics snapshot (panel, root view, snapshot).
 * - 11: shows the generated upload QR code (receive panel, bitmap, address).
 * - 12: the end of a local ADB authorisation (authorizer, on granted, on refused).
 * - 15: an icon loaded for a desk panel slot (image view, slot tag, drawable).
 * - 21 and 22: an app icon loaded for a list row (holder, icon key, drawable).
 */
class ActionLambda(
    private val receiver: Any,
    private val first: Any?,
    private val second: Any?,
    private val kind: Int,
) : Runnable, () -> Unit {

    constructor(closing: Ref.BooleanRef, dialogRef: Ref.ObjectRef<AppDialog?>, popup: PopupWindow) :
        this(closing, dialogRef, popup, 0)

    override fun run() = invoke()

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                val closing = receiver as Ref.BooleanRef
                val dialogRef = first as Ref.ObjectRef<AppDialog?>
                val popup = second as PopupWindow
                closing.element = false
                dialogRef.element?.setTransitioning(false)
                // The popup may already be gone; a failing dismiss changes nothing then.
                try {
                    popup.dismiss()
                } catch (t: Throwable) {
                }
            }
            2 -> {
                val adapter = receiver as AppListAdapter2
                val packageName = first as String
                val row = second as AppEntry
                val activity = LauncherHelper.mainActivityRef?.get()
                    ?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
                // A finished uninstall reloads the list so the app's row goes away.
                val onFinished: (Boolean) -> Unit = { removed -> if (removed) DockActionTask(3, adapter).invoke() }
                PromptDialogUtil.showPromptDialog(
                    activity,
                    title = activity.getString(R.string.uninstall_title),
                    message = activity.getString(R.string.uninstall_message, row.label),
                    level = AlertLevel.WARNING,
                    positiveText = activity.getString(android.R.string.ok),
                    positiveListener = UninstallClickListener(activity, onFinished, row.label, packageName, 0),
                    negativeText = activity.getString(android.R.string.cancel),
                )
            }
            8 -> {
                val panel = receiver as JourneyStatsPanel
                val snapshot = second as JourneyStatsSnapshot?
                // A panel stopped meanwhile, or a failed read, leaves the shown stats alone.
                if (panel.active && snapshot != null) {
                    panel.onSnapshot(snapshot)
                }
            }
            11 -> {
                val panel = receiver as ReceivePanelController
                val bitmap = first as Bitmap?
                val url = second as String
                val root = panel.rootProvider() ?: return
                val base = root.findViewById<View>(R.id.share_receive_qr) ?: root
                val qrView = base.findViewById<ImageView>(R.id.share_receive_qr_image) ?: return
                // The code is kept for this address so the next refresh reuses it.
                panel.lastPath = url
                panel.lastThumbnail = bitmap
                base.findViewById<View>(R.id.share_receive_qr_loading)?.visibility = View.GONE
                qrView.setImageBitmap(bitmap)
                qrView.visibility = if (bitmap != null) View.VISIBLE else View.GONE
            }
            12 -> {
                val onGranted = first as () -> Unit
                val onRefused = second as () -> Unit
                if (AdbStateNotifier.authorized.get()) onGranted() else onRefused()
            }
            15 -> {
                val view = receiver as ImageView
                // A view rebound to another slot meanwhile keeps its own icon.
                if (view.tag == first) {
                    view.setImageDrawable(second as Drawable?)
                }
            }
            21 -> {
                val holder = receiver as AppViewHolder
                if (holder.icon.tag == first) {
                    holder.icon.setImageDrawable(second as Drawable?)
                }
            }
            22 -> {
                val holder = receiver as ItemViewHolder
                if (holder.iconView.tag == first) {
                    holder.iconView.setImageDrawable(second as Drawable?)
                }
            }
        }
    }
}
