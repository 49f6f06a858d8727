package app.music

import android.content.DialogInterface
import app.launcher.nav.NavAppPicker
import app.launcher.ui.AppDialog
import java.lang.ref.WeakReference

/**
 * Kind 1: the nav-bar app picker [dialog] closed; the picker state is cleared only while it still
 * belongs to this dialog, so a newer picker keeps its own.
 */
class DismissCallback(private val dialog: AppDialog, private val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        when (kind) {
            1 -> {
                if (NavAppPicker.pickerDialog !== dialog) return
                NavAppPicker.pickerDialog = null
                NavAppPicker.pickerAdapter = null
                NavAppPicker.pickerActivityRef = WeakReference(null)
            }
        }
    }
}
