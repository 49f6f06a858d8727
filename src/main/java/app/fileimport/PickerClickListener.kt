/*
 * Handles the picker dialog's buttons by calling back into FileImportController. Kind 0 clears the
 * selection and updates the import button before reloading, and kind 1 only reloads. A reload
 * calls refresh when pathState.cache is set and loadRoots otherwise. Kind 2 checks the selected
 * folder, dismisses the dialog and passes the folder to target. Every other kind dismisses.
 */
package app.fileimport

import android.view.View
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R
import java.io.File

/**
 * Click listener for the picker dialog; kinds 0 to 2 act only while the dialog is showing,
 * any other kind dismisses it.
 */
class PickerClickListener(
    val fc: FileImportController,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(dg: View) {
        when (kind) {
            0 -> {
                if (fc.isDialogShowing() && fc.isDialogShowing()) {
                    // The selection is cleared before reloading, so the import button is updated
                    // for an empty selection.
                    fc.selection = null
                    fc.updateImportButton()
                    if (fc.pathState.cache != null) {
                        fc.refresh()
                    } else {
                        fc.loadRoots()
                    }
                }
            }

            1 -> {
                if (!fc.isDialogShowing()) return
                if (fc.pathState.cache == null) {
                    fc.loadRoots()
                } else {
                    fc.refresh()
                }
            }

            2 -> {
                if (!fc.isDialogShowing()) return
                // A missing selection and a folder that fails hasValidFont both produce null, and
                // either one leads to the toast below.
                val folder: File? = (fc.selection as String?)?.let { File(it) }?.let {
                    if (CustomFontManager.hasValidFont(it)) it else null
                }
                if (folder == null) {
                    ToastHelper.showResource(fc.host, false, R.string.localmusic_no_music_found)
                    return
                }
                // The dialog is dismissed before target receives the folder.
                fc.dismissDialog()
                fc.target(folder)
            }

            else -> {
                fc.dismissDialog()
            }
        }
    }
}
