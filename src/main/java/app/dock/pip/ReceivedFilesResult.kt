package app.dock.pip

import app.launcher.ui.FileListAdapter
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R
import java.io.File

/**
 * The outcome of deleting a received file, posted to the UI thread: a delete that worked shows
 * the re-read [files]; a failed one keeps the list and says so.
 */
class ReceivedFilesResult(
    private val deleted: Boolean,
    private val adapter: FileListAdapter,
    private val files: List<File>,
) : Runnable {
    override fun run() {
        if (deleted) {
            adapter.files = files
            adapter.notifyDataSetChanged()
        } else {
            ToastHelper.showResource(adapter.host, false, R.string.local_music_delete_failed)
        }
    }
}
