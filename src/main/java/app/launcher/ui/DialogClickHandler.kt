/*
 * Maps a numeric action code to one hub settings operation, run when a dialog button is clicked.
 * The operations are opening the advanced hub, dismissing the dialog, starting a wallpaper import,
 * clearing the custom font, turning Swc360 on, and the steps of the settings-backup offer and
 * restore. All the state it touches lives on the HubSettingsPanel owner and its activity. Action 7
 * creates a second instance of this class as the confirm button's listener.
 */
package app.launcher.ui

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import app.boot.LauncherPrefs
import app.fileimport.CustomFontManager
import app.settings.SettingsBackup
import app.steeringwheel.Swc360Controller
import java.io.File

/**
 * One listener per dialog button; the which argument is ignored. Any action above 7, including the
 * 8 passed by the restore confirm, starts the settings restore.
 */
class DialogClickHandler(private val action: Int, private val owner: HubSettingsPanel) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                owner.showForNav(HubSection.AdvancedHub)
            }

            1 -> {
                owner.dismissDialog()
            }

            2 -> {
                // Every pending flag listed here is cleared except wallpaperImportPending, which
                // is set true.
                val activity = owner.activity
                activity.importPending = false
                activity.cleanupPending = false
                activity.nextPending = false
                activity.observePending = false
                activity.syncPending = false
                activity.wallpaperImportPending = true
                activity.flowPending = false
                // When requestStoragePermission returns true, the flag is cleared again and the
                // import dialog opens at once; otherwise wallpaperImportPending stays true.
                if ((owner.settingsProvider.invoke() as DynamicWallpaperController).requestStoragePermission()) {
                    activity.wallpaperImportPending = false
                    owner.showImportDialog()
                }
            }

            3 -> {
                val context = owner.activity
                val applicationContext = context.applicationContext
                // Two places are cleaned. Files in QGZM/Fonts on external storage that
                // CustomFontManager reports as managed go through AppUtils.removeFontFile, and
                // regular files named ui_font* in the app's custom_fonts directory are deleted
                // directly. listFiles returns null for a missing or unreadable directory, and the
                // null checks turn that into no work.
                val files = File(android.os.Environment.getExternalStorageDirectory(), "QGZM/Fonts").listFiles()
                if (files != null) {
                    for (file in files) {
                        if (CustomFontManager.isManagedFont(file)) {
                            AppUtils.removeFontFile(applicationContext, file)
                        }
                    }
                }
                val fontFiles = File(applicationContext.applicationContext.filesDir, "custom_fonts")
                    .listFiles()
                if (fontFiles != null) {
                    for (file in fontFiles) {
                        if (file.isFile) {
                            if (file.name.startsWith("ui_font")) {
                                file.delete()
                            }
                        }
                    }
                }
                // After the files go, the stored display name, cachedTypeface and cachedFontKey
                // are all reset, so no cached value still refers to the removed font.
                applicationContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .remove("custom_font_display_name").apply()
                CustomFontManager.cachedTypeface.set(null)
                CustomFontManager.cachedFontKey = null
                Log.i("CustomFont", "cleared custom font")
                val toastContext = owner.activity
                val message = toastContext.getString(2131821867)
                ToastHelper.showText(toastContext, message, false)
                // The root view is restyled twice: first by applyCustomFont on the panel, then by
                // CustomFontManager.applyFontOnMainThread when rootView is not null.
                owner.applyCustomFont(owner.rootView)
                owner.rootView?.let { CustomFontManager.applyFontOnMainThread(it) }
            }

            4 -> {
                // The enabled setting is stored first, then mirrored in the panel.
                Swc360Controller.setSwc360Enabled(owner.activity, true)
                owner.setSpectrumChecked(true)
            }

            5 -> {
                // Both answers to the backup offer clear backupOfferShowing. Action 5 starts the
                // restore without writing settings_backup_offer_done, while action 6 only writes
                // it as true.
                owner.backupOfferShowing = false
                HubSettingsPanel.startSettingsRestore(owner)
            }
            6 -> {
                owner.backupOfferShowing = false
                LauncherPrefs.shared.getPrefs(owner.activity).edit()
                    .putBoolean("settings_backup_offer_done", true).apply()
            }
            7 -> {
                // The checks run in order. A running check shows one toast, and an unavailable
                // backup shows another. Only after both does a warning confirm open: its first
                // button runs DialogClickHandler(8, owner), and its second has no listener.
                val busy = owner.checking
                val activity = owner.activity
                if (busy) {
                    ToastHelper.showResource(activity, false, 2131821455)
                } else {
                    if (!SettingsBackup.isAvailable(activity)) {
                        ToastHelper.showResource(activity, false, 2131821458)
                    } else {
                        AppUtils.showConfirmDialog(
                            activity,
                            activity.getString(2131821457),
                            activity.getString(2131821456),
                            null,
                            DialogTone.WARNING,
                            activity.getString(2131821453),
                            DialogClickHandler(8, owner),
                            activity.getString(2131820827),
                            null
                        )
                    }
                }
            }

            else -> HubSettingsPanel.startSettingsRestore(owner)
        }
    }
}
