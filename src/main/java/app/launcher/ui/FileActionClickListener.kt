/*
 * Click handler for a row in the file list: kind 0 passes the file to the adapter's listener,
 * every other kind opens a delete confirmation. The dialog shows the file name as its message and
 * hands the confirm action to ActionClickListener with the adapter, mode 4 and the same file.
 */
package app.launcher.ui

import com.fenvevia.qiangu.launcher.R
import android.view.View
import app.dock.pip.ActionClickListener
import java.io.File

class FileActionClickListener(
    private val handler: FileListAdapter,
    private val file: File,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> handler.listener.invoke(file)
            else -> {
                val activity = handler.host
                DialogHelper.showMessageDialog(
                    activity,
                    activity.getString(R.string.delete_confirm),
                    file.name,
                    positiveText = activity.getString(R.string.delete_action),
                    onPositive = ActionClickListener(handler, 4, file),
                    negativeText = activity.getString(R.string.cancel)
                )
            }
        }
    }
}
