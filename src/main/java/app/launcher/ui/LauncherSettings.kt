package app.launcher.ui

import android.content.Context
import android.content.SharedPreferences
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import java.lang.ref.WeakReference

/**
 * The launcher's settings store and the bookkeeping of overlays shown over other apps: while one
 * is shown, quick nav is active until an overlay turns it off.
 */
object LauncherSettings {
    private const val PREFS = "launcher_prefs"

    @JvmStatic
    val instance: LauncherSettings
        get() = this

    /** How many overlays are shown right now. */
    @Volatile var shownOverlays = 0

    /** Quick nav was turned off while the current overlays are shown. */
    @JvmField @Volatile var quickNavDisabled = false

    @Volatile private var desktopRef: WeakReference<MainActivity>? = null

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun onOverlayShown() {
        shownOverlays++
    }

    @Synchronized
    fun onOverlayHidden() {
        if (shownOverlays > 0) shownOverlays--
        if (shownOverlays == 0) quickNavDisabled = false
    }

    fun isQuickNavActive(): Boolean = shownOverlays > 0 && !quickNavDisabled

    /** Forgets every shown overlay, e.g. after showing one failed. */
    @Synchronized
    fun reset() {
        shownOverlays = 0
        quickNavDisabled = false
    }

    /** The desktop the settings apply to, once it is ready. */
    fun apply(activity: MainActivity) {
        desktopRef = WeakReference(activity)
    }

    fun release(activity: MainActivity) {
        if (desktopRef?.get() === activity) desktopRef = null
    }

    /** Sound files can be browsed: the desktop holds the storage access the file browser needs. */
    fun isFileBrowserEnabled(): Boolean {
        val activity = desktopRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return false
        return DialogHelper.hasFileAccess(activity)
    }

    /** A desktop setting changed: the desktop lays itself out again with it. */
    fun reload() {
        val activity = desktopRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        activity.runOnUiThread { activity.refreshLayout(true) }
    }

    /** The settings open as the overlay panel: a settings activity still open is closed. */
    fun postToSettingsActivity() {
        val activity = SettingsPanelActivity.activeInstance?.get()?.takeIf { !it.isFinishing } ?: return
        activity.runOnUiThread { activity.finish() }
    }
}
