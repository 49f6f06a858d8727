package app.launcher.nav

import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.content.Context
import app.boot.LanguageManager
import app.boot.dismissNavPicker
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

/**
 * Shared nav-bar state: whether the launcher desktop is in front ([onDesktop], from the
 * accessibility service's [foregroundPackage]), the pending cover/panel sync flags read by
 * [NavBarController], and the first-use disclaimer shown from the nav popups.
 */
object DisclaimerCallback {
    private const val LAUNCHER_PACKAGE = "com.fenvevia.qiangu.launcher"

    @JvmField @Volatile var onDesktop = false

    /** The foreground package last reported by the accessibility service. */
    @Volatile
    var foregroundPackage: String? = null
        set(value) {
            field = value
            if (value != null) onDesktop = value == LAUNCHER_PACKAGE
        }

    /** A nav-bar setting changed while an overlay was up; the next refresh applies it first. */
    @JvmField @Volatile var syncPending = false
    /** The pending sync can be applied now. */
    @JvmField @Volatile var syncReady = false
    /** The cover must be torn down before it is shown again. */
    @JvmField @Volatile var coverSyncPending = false
    /** The panel must be torn down before it is shown again. */
    @JvmField @Volatile var panelSyncPending = false

    @JvmField @Volatile var shown = false

    /** Applies a pending sync: the flags are cleared, so the overlays are re-read from the prefs. */
    fun sync(context: Context) {
        syncPending = false
        syncReady = false
        coverSyncPending = false
        panelSyncPending = false
    }

    /** A whitelisted foreground app keeps the launcher's nav bar hidden. */
    fun isNavBarSuppressed(context: Context): Boolean =
        !onDesktop && NavHideWhitelist.isPackageWhitelisted(context, foregroundPackage)

    /** Brings the launcher's own nav bar back once the custom nav hide is lifted. */
    fun restoreNavBar(service: AccessibilityService) {
        NavBarController.pendingRestore = true
        NavBarController.refreshNavBarState(service)
    }

    /** Closes the navigation-app picker, whether it is a dialog or the picker activity. */
    fun stopPicker() {
        dismissNavPicker(false)
    }

    /** Shows the disclaimer once, until it is accepted. */
    fun show(activity: MainActivity) {
        val prefs = LanguageManager.getPrefs(activity)
        if (shown || prefs.getBoolean("disclaimer_accepted", false)) return
        if (activity.isFinishing || activity.isDestroyed) return
        shown = true
        AlertDialog.Builder(activity)
            .setTitle(R.string.disclaimer_title)
            .setMessage(R.string.disclaimer_message)
            .setPositiveButton(R.string.disclaimer_accept) { _, _ ->
                prefs.edit().putBoolean("disclaimer_accepted", true).apply()
            }
            .setOnDismissListener { shown = false }
            .show()
    }
}
