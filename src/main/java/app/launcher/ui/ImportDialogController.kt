package app.launcher.ui

import com.fenvevia.qiangu.launcher.MainActivity
import java.io.File

/**
 * The wallpaper manage list: the files it shows, the confirmation, child and preview dialogs
 * opened over it, and the delete that runs off the UI thread (DispatchTask 7, then 8 on the UI
 * thread hands the new list to [onUpdated]). Callers also name it LocalMusicNotifier.
 */
class ImportDialogController(
    val activity: MainActivity,
    val wallpaper: DynamicWallpaperController,
    val onUpdated: (List<*>) -> Unit,
) {
    val host: MainActivity get() = activity

    /** The files the list shows now. */
    var items: List<*> = emptyList<File>()

    /** The confirmation dialog open over the list. */
    var dialog: AppDialog? = null
    var childDialog: AppDialog? = null
    var previewDialog: AppDialog? = null

    /** One delete runs at a time; the flag is cleared once its result is back on the UI thread. */
    @Volatile var deleting = false
    var loading: Boolean
        get() = deleting
        set(value) { deleting = value }

    /** Deletes a wallpaper file and reads the list that remains. */
    inner class Importer {
        fun readItems(file: File): List<File> = wallpaper.deleteWallpaper(file)
    }

    val importer = Importer()

    /** The list changed in place: it is shown again. */
    fun notifyChanged() = onUpdated(items)
}
