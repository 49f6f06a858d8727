/*
 * Shares a file in two stages selected by mode. Mode 0 gets the file through
 * DialogHelper.fetchScreenshot and posts a mode-1 copy of itself to the activity's mainHandler.
 * Any other mode turns the file into a FileProvider URI and passes it to host.openWithChooser.
 * host.startedFlag is cleared at the end of either path.
 */
package app.launcher.ui

import androidx.core.content.FileProvider
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File

class ShareFileTask(
    val host: ReceivePanelController,
    val file: File?,
    val mime: String,
    val flag: Boolean,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val host = host
                val file = file
                val flag = flag
                val mime = mime
                try {
                    // runCatching turns any failure of the fetch, including a null file hitting
                    // !!, into a null result, so mode 1 still runs and shows the failure toast.
                    val downloaded = runCatching {
                        DialogHelper.fetchScreenshot(
                            host.host as MainActivity,
                            file!!,
                        )
                    }.getOrNull()
                    (host.host as MainActivity).mainHandler.post(ShareFileTask(host, downloaded, mime, flag, 1))
                } catch (exception: Throwable) {
                    // Only reached when code outside runCatching throws, such as the cast or the
                    // post; no mode-1 task will run, so the flag is cleared here.
                    host.startedFlag.set(false)
                    (host.host as MainActivity).mainHandler.post(ShareErrorTask(host, 1))
                }
            }

            else -> {
                val host = host
                val file = file
                val flag = flag
                val mime = mime
                val flag2 = host.startedFlag
                try {
                    // When the UI is not ready nothing is shown, but the finally block still
                    // clears the flag.
                    if ((host.host as MainActivity).isUiReady()) {
                        if (file == null) {
                            ToastHelper.showResource(host.host as MainActivity, false, R.string.toast_share_screenshot_failed)
                        } else {
                            val uri = runCatching {
                                // A file outside the provider's configured paths makes
                                // getUriForFile throw, which becomes a null uri here.
                                FileProvider.getUriForFile(
                                    host.host as MainActivity,
                                    (host.host as MainActivity).packageName + ".fileprovider",
                                    file,
                                )
                            }.getOrNull()
                            if (uri == null) {
                                ToastHelper.showResource(host.host as MainActivity, false, R.string.toast_share_screenshot_failed)
                            } else if (!host.openWithChooser(uri, mime, flag)) {
                                ToastHelper.showResource(host.host as MainActivity, false, R.string.toast_media_app_default_failed)
                            }
                        }
                    }
                } finally {
                    // Runs on every mode-1 exit, including the not-ready path and exceptions.
                    flag2.set(false)
                }
            }
        }
    }
}
