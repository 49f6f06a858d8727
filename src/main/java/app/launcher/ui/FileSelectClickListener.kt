package app.launcher.ui

import android.view.View
import app.fileimport.FileImportController
import java.io.File

/**
 * Buttons of the wallpaper manage dialog: 0 goes up one folder (to the storage roots from the
 * top), 1 goes back to the storage roots, 2 imports the picked files and 3 closes the dialog.
 * Kinds 0 to 2 act only while the dialog shows.
 */
class FileSelectClickListener(
    private val controller: FileImportController,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                if (!controller.isDialogShowing()) return
                // The selection belongs to the folder being left.
                (controller.selection as? MutableCollection<*>)?.clear()
                controller.updateImportButton()
                if (controller.pathState.popState()) controller.refresh() else controller.loadRoots()
            }
            1 -> {
                if (!controller.isDialogShowing()) return
                (controller.selection as? MutableCollection<*>)?.clear()
                controller.updateImportButton()
                controller.loadRoots()
            }
            2 -> {
                if (!controller.isDialogShowing()) return
                val picked = (controller.selection as? Collection<*>)?.filterIsInstance<File>().orEmpty()
                if (picked.isEmpty()) return
                // The dialog closes before the files are handed to the wallpaper import.
                controller.dismissDialog()
                controller.target(picked)
            }
            else -> controller.dismissDialog()
        }
    }
}
