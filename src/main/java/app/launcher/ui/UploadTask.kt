package app.launcher.ui

import com.fenvevia.qiangu.launcher.MainActivity

/**
 * Starts the LAN file receiver off the main thread for the request with this ticket; the result
 * goes back to the panel on the main thread, which drops it if the request was superseded.
 */
class UploadTask(
    private val controller: ReceivePanelController,
    private val ticket: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val activity = controller.host as MainActivity
        val ok = runCatching { controller.hasPendingUpload() }.getOrDefault(false)
        activity.runOnUiThread { controller.refreshAfterReceive(ticket, ok) }
    }
}
