/*
 * Turns a click on one of the import browser's buttons into an action chosen by a code fixed at
 * construction: 0 steps back a folder, 1 refreshes the listing, and any other value closes the
 * dialog.
 */
package app.launcher.task

import android.view.View

/** Buttons of the import file selector: back, reload, cancel. */
class ButtonClickListener(
    private val fi: FileBrowser,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val fb = fi.model
        when (action) {
            0 -> {
                if (fi.isDialogShowing() && fi.isDialogShowing()) {
                    CyneTorSound.stopAll()
                    // If popState returns true, the folder now held by the model is listed;
                    // otherwise the browser falls back to the storage roots.
                    if (fb.popState()) {
                        fi.showCurrentFolder()
                    }
                    else{
                        fi.loadFolder()
                    }
                }
            }
            1 -> {
                if (fi.isDialogShowing()) {
                    if (fb.cache == null) fi.loadFolder()
                    else fi.showCurrentFolder()
                }
            }
            else -> {
                fi.dismiss()
            }
        }
    }
}
