package app.launcher.ui

import app.boot.listCacheFiles
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

/**
 * Jobs of the file-receive panel.
 * kind 0: the posted refresh; the panel is bound again to the current receive state.
 * kind 1: sharing the screenshot failed; the user is told.
 * kind 2 (IO executor): lists the received files, newest first, and hands them to the list.
 */
class ShareErrorTask(
    private val controller: ReceivePanelController,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val activity = controller.host as MainActivity
        when (kind) {
            0 -> {
                if (!activity.isUiReady()) return
                controller.rootProvider()?.let { controller.bindView(it) }
            }
            1 -> {
                controller.startedFlag.set(false)
                if (activity.isUiReady()) {
                    ToastHelper.showResource(activity, false, R.string.toast_share_screenshot_failed)
                }
            }
            else -> {
                val files = runCatching {
                    listCacheFiles(activity)
                        .filter { it.isFile }
                        .sortedByDescending { it.lastModified() }
                }.getOrDefault(emptyList())
                activity.runOnUiThread {
                    if (activity.isUiReady()) controller.folderAdapter?.setFiles(files)
                }
            }
        }
    }
}
