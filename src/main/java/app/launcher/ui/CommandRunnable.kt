package app.launcher.ui

import android.content.Context
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import app.apps.PayCreateResult
import app.apps.PayPackage
import app.log.Logger
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Runnable whose job is picked by [kind]:
 * 0 (main thread) reports an app uninstall: a toast with the success text or the error, then the
 *   finish callback gets the result;
 * 2 (main thread) shows a created pay order's QR code, or the reason no order was made;
 * 4 (worker thread) sends a command to the vehicle core and hands the reply to the callback on
 *   the main thread;
 * 5 (worker thread) loads an app icon for a picker row and sets it while the row still shows
 *   that app.
 */
class CommandRunnable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val kind: Int
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val activity = first as Context
                val success = second as Ref.BooleanRef
                val successText = third as String
                val message = fourth as Ref.ObjectRef<String?>
                val onFinished = fifth as (Boolean) -> Unit
                val text = if (success.element) successText else message.element
                if (text != null) ToastHelper.show(activity, text, false)
                onFinished(success.element)
            }
            2 -> {
                val panel = first as DeskPanelController
                val order = second as PayCreateResult?
                val error = third as String?
                val railView = fourth as View
                val pkg = fifth as PayPackage
                if (!panel.activity.isAlive()) return
                if (order != null) {
                    panel.showPayQr(railView, pkg, order)
                } else if (!error.isNullOrBlank()) {
                    ToastHelper.show(panel.activity, error, false)
                }
            }
            4 -> {
                val command = second as String
                val callback = third as (Boolean, JSONObject?) -> Any
                val extras = fourth as JSONObject?
                val requestId = fifth as String?
                val response = runCatching {
                    AcCoreServiceClient.getInstance().sendCommand(command, extras, COMMAND_TIMEOUT_MS)
                }.getOrElse { AcCoreServiceClient.Response.fail(it.message ?: it.javaClass.simpleName) }
                if (!response.success) {
                    Log.w("TopHubCoreWrite", "$command ($requestId): ${response.error}")
                    Logger.info("桌面车身($command)失败：${response.error}")
                }
                CoreCommands.dispatchToMainThread(callback, response.success, response.data)
            }
            5 -> {
                val context = first as Context
                val info = second as ResolveInfo
                val holder = fourth as app.music.AppViewHolder
                val key = fifth as String
                val icon = AppUtils.loadIcon(context, info) ?: return
                Handler(Looper.getMainLooper()).post {
                    val iconView: ImageView = holder.icon
                    if (iconView.tag == key) iconView.setImageDrawable(icon)
                }
            }
        }
    }

    private companion object {
        const val COMMAND_TIMEOUT_MS = 5000L
    }
}
