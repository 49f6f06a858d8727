package app.boot

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import overlay.OverlayShell

/**
 * In-process record of what the launcher shows and launches: the overlay that is up (app list,
 * settings), the screen last opened, the package last launched, and which foreground windows are
 * transient (input methods, permission prompts, toasts and dialogs) and so do not count as the
 * foreground app. Nothing leaves the device.
 */
object Analytics {

    private const val TAG = "LauncherUsage"

    /** The overlay shell that is currently up, if any. */
    @Volatile @JvmField var activeOverlay: OverlayShell? = null

    /** The app-list overlay session that is currently up, if any. */
    @Volatile @JvmField var activeSession: Any? = null

    /** The launcher screen opened last. */
    @Volatile @JvmField var currentScreen: AnalyticsEvent? = null

    @Volatile private var lastPackage: String? = null
    @Volatile private var lastLaunchAt = 0L
    @Volatile private var lastInteractionAt = 0L

    val instance: Analytics
        get() = this

    private val transientPackages = setOf(
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
    )

    fun isActive(): Boolean = activeOverlay != null || activeSession != null

    /**
     * Puts away the launcher overlay that is up, before a system action (split screen, rotation)
     * changes the windows. [animate] keeps its closing animation; [force] closes it even while it
     * is busy.
     */
    fun report(animate: Boolean, force: Boolean) {
        val overlay = activeOverlay
        activeOverlay = null
        activeSession = null
        if (overlay != null) runCatching { overlay.hide(animate && !force) {} }
        AppListOverlay.hide(force)
    }

    /** A launch attempt failed: the package record goes back to what it was before. */
    fun report(previous: Any?) {
        lastPackage = previous as? String
    }

    fun track(event: AnalyticsEvent) {
        currentScreen = event
        Log.d(TAG, "open $event")
    }

    /** Records [packageName] as launched and returns the previous record for [report]. */
    fun track(packageName: String): Any? {
        val previous = lastPackage
        lastPackage = packageName
        lastLaunchAt = SystemClock.elapsedRealtime()
        return previous
    }

    fun trackPackage(packageName: String): Any? = track(packageName)
    fun restore(previous: Any?) = report(previous)
    fun trackScreen(event: AnalyticsEvent) = track(event)
    fun trackClick(event: AnalyticsEvent) = track(event)
    fun logEvent(event: AnalyticsEvent) = track(event)

    fun trackOpen(usingWindowManager: Boolean) {
        activeSession = if (usingWindowManager) "window" else "activity"
    }

    fun logUsage(usingWindowManager: Boolean) {
        Log.d(TAG, "overlay opened windowManager=$usingWindowManager")
    }

    fun prepare() {
        lastInteractionAt = SystemClock.elapsedRealtime()
    }

    fun markInteraction() {
        lastInteractionAt = SystemClock.elapsedRealtime()
    }

    fun markAppLaunch() {
        lastLaunchAt = SystemClock.elapsedRealtime()
    }

    /** Nothing is buffered; the record is already current. */
    fun flush() {
        Log.d(TAG, "launch pkg=$lastPackage screen=$currentScreen")
    }

    /**
     * Root view of the overlay that is up, else the hub's frame while the settings run in their
     * started activity, for anchoring popups over it.
     */
    fun currentRootView(): View? = activeOverlay?.rootView
        ?: LanguageManager.getActiveActivity()?.takeIf { it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }?.panelHost

    fun isInputMethodPackage(packageName: String?, context: Context?): Boolean {
        if (packageName.isNullOrBlank()) return false
        val ctx = context ?: LauncherHelper.mainActivity()?.applicationContext ?: return false
        val enabled = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
        }.getOrNull().orEmpty()
        return enabled.split(':').any { it.substringBefore('/') == packageName }
    }

    /** Transient windows that do not count as the foreground app. */
    fun isExcluded(packageName: String?, className: String?): Boolean {
        if (packageName.isNullOrBlank()) return true
        if (packageName in transientPackages) return true
        if (isInputMethodPackage(packageName, null)) return true
        val cls = className.orEmpty()
        return cls.startsWith("android.widget.") || cls.endsWith("Dialog") || cls.endsWith("Toast")
    }

    fun isIgnoredPackage(packageName: String?): Boolean = isExcluded(packageName, null)
}
