package app.music

import android.content.DialogInterface
import app.launcher.nav.NavAppPicker
import app.launcher.ui.AppDialog
import java.lang.ref.WeakReference

/**
 * Kind 0: the music-app picker [dialog] closed; kind 1: the nav-bar app picker [dialog] closed; the picker state is cleared only while it still
 * belongs to this dialog, so a newer picker keeps its own.
 */
class DismissCallback(private val dialog: AppDialog, private val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        when (kind) {
            0 -> {
                if (MusicPickerLauncher.currentHost !== dialog) return
                MusicPickerLauncher.currentHost = null
                MusicPickerLauncher.currentAdapter = null
                MusicPickerLauncher.activityRef = WeakReference(null)
            }
            1 -> {
                if (NavAppPicker.pickerDialog !== dialog) return
                NavAppPicker.pickerDialog = null
                NavAppPicker.pickerAdapter = null
                NavAppPicker.pickerActivityRef = WeakReference(null)
            }
        }
    }
}
