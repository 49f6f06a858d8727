package app.launcher.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Copies the console command that dumps the launcher's log, for the first-launch console step. */
object DebugLogCopier {

    /** Puts [template] (its %s filled with the package name) on the clipboard and shows [messageRes]. */
    @JvmStatic
    fun copy(context: Context, template: String, messageRes: Int) {
        if (putOnClipboard(context, template)) ToastHelper.showResource(context, false, messageRes)
    }

    /** As [copy], with the confirmation given as text. */
    @JvmStatic
    fun copy(context: Context, template: String, message: CharSequence) {
        if (putOnClipboard(context, template)) ToastHelper.show(context, message.toString(), false)
    }

    private fun putOnClipboard(context: Context, template: String): Boolean {
        val command = String.format(template, context.packageName)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
        return runCatching { clipboard.setPrimaryClip(ClipData.newPlainText("debug_log", command)) }.isSuccess
    }
}
