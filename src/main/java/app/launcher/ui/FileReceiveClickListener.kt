/*
 * Handles two buttons of the file receive panel, chosen by kind. Kind 0 copies the pending receive
 * address to the clipboard. Any other kind opens the receive folder in a file explorer. That path
 * is guarded by the owner's stopInProgress flag, so an overlapping click shows a toast instead of
 * running a second time.
 */
package app.launcher.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import app.boot.LauncherHelper
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

final class FileReceiveClickListener(
    private val owner: ReceivePanelController,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // A null or blank path ends the click silently, with no toast.
                val address = owner.pendingPath?.takeIf { !it.isBlank() } ?: return
                val activity: Context = owner.host as MainActivity
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("file_receive_address", address))
                AppToast.show(activity, false, R.string.toast_address_copied)
                return
            }
            else -> {
                // compareAndSet claims the flag atomically, and the finally block releases it even
                // when opening the folder throws.
                if (owner.stopInProgress.compareAndSet(false, true)) {
                    try {
                        val activity = owner.host as MainActivity
                        // When the helper gives no folder, the default directory is used, and it
                        // is created if it is not a directory yet.
                        val directory = LauncherHelper.getFileReceiveDir(activity)
                            ?: DialogHelper.defaultDir()
                        if (!directory.isDirectory) directory.mkdirs()
                        // A false result from openFolderInExplorer is the only failure reported to
                        // the user.
                        if (!owner.openFolderInExplorer(directory, null)) {
                            AppToast.show(activity, false, R.string.err_open_folder_failed)
                        }
                    } finally {
                        owner.stopInProgress.set(false)
                    }
                } else {
                    // This toast shows whenever the flag is already held when the click arrives.
                    AppToast.show(owner.host as MainActivity, false, R.string.toast_server_stopping)
                }
                return
            }
        }
    }
}
