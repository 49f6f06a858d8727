package app.launcher.ui

import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.fenvevia.qiangu.launcher.R
import java.io.File
import java.util.Locale

/**
 * Opens a file chosen in the settings hub with the app the user picks. The content URI is made
 * off the main thread; the chooser starts on it.
 */
class FileOpenTask(private val owner: DeskPanelController, private val kind: Int, private val file: File) : Runnable {
    override fun run() {
        val activity = owner.activity
        val uri = runCatching {
            FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        }.getOrNull()
        val extension = file.extension.lowercase(Locale.ROOT)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
        activity.mainHandler.post {
            if (!activity.isAlive()) return@post
            val opened = uri != null && runCatching {
                val view = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(Intent.createChooser(view, file.name))
            }.isSuccess
            if (!opened) ToastHelper.showResource(activity, false, R.string.toast_open_failed)
        }
    }
}
