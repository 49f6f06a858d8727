/*
 * Runnable whose behaviour is chosen by an integer action code set at construction. Each branch
 * runs one deferred step on LocalMusicActivity, such as starting a scan, refreshing content,
 * syncing the browse key, clearing filters or focusing search. Most branches first check that the
 * activity is neither finishing nor destroyed, so a runnable that fires late does nothing. Codes
 * 0, 4, 5 and 10 skip that check, and so does the state reset in 3. Codes 0 and 10 do the same
 * work, as do 9 and the sync step of 3.
 */
package app.localmusic

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import app.boot.Analytics
import app.boot.LauncherHelper
import app.fileimport.CustomFontManager
import app.launcher.nav.DeviceFeatureFlags
import app.settings.PermissionUtils
import app.solvivia.BuiltinRules
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

internal class LocalMusicTaskRunnable(private val action: Int, private val activity: LocalMusicActivity) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                activity.runDeferredUpdate()
            }
            1 -> {
                if (!activity.isFinishing && !activity.isDestroyed && activity.canScan()) {
                    activity.startScan()
                }
            }
            2 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.getWindow()?.getDecorView()?.let { CustomFontManager.applyFontOnMainThread(it) }
                    // scan_on_open is written by ScanSettingListener in its non-zero mode and
                    // reads as false when absent. A library scan on open therefore only happens
                    // once it has been switched on, while refreshContent runs either way.
                    if (activity.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).getBoolean("scan_on_open", false)) {
                        activity.scanLibraryOnOpen()
                    }
                    activity.refreshContent()
                }
            }
            3 -> {
                // The pending flag and timestamp are cleared before the liveness check, so they
                // are reset even when the activity is already gone.
                activity.playbackSyncPending = false
                activity.playbackSyncRequestedAt = 0L
                if (!activity.isFinishing && !activity.isDestroyed && activity.shouldSyncBrowseKey()) {
                    activity.applyBrowseKey(BrowseKey.current())
                }
            }
            4 -> {
                // Outside search mode this code does nothing; in search mode it empties the query
                // and reapplies the filter.
                if (activity.searchMode) {
                    activity.searchQuery = ""
                    activity.applyFilter()
                }
            }
            5 -> {
                // The lookup is nullable, so a layout without empty_view leaves this branch a
                // no-op.
                val emptyView : View? = activity.findViewById(R.id.empty_view)
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE)
                }
            }
            6 -> {
                // Once contentLoaded is true, this code no longer triggers a refresh, so repeated
                // posts after the first load are harmless.
                if (!activity.isFinishing && !activity.isDestroyed && !activity.contentLoaded) {
                    activity.refreshContent()
                }
            }
            7 -> {
                // Runs only while the lifecycle is below RESUMED, for example STARTED or CREATED
                // after a pause; code 8 is the mirror case.
                if (!activity.isFinishing && !activity.isDestroyed && activity.lifecycle.currentState.compareTo(
                        Lifecycle.State.RESUMED
                    ) < 0
                ) {
                    val useSLC = DeviceFeatureFlags.isEnabled
                    if (useSLC) {
                        val targetPackage = PermissionUtils.foregroundPackage
                        val targetPackageTrimmed = targetPackage?.trim().orEmpty()
                        // A null foreground package trims to "" and is skipped, as are this app's
                        // own package and packages Analytics ignores.
                        if (targetPackageTrimmed.isNotEmpty() && targetPackageTrimmed != activity.getPackageName() && !Analytics.isIgnoredPackage(targetPackageTrimmed)) {
                            val wm = LauncherHelper.mainActivityRef
                            // The reference may yield null, and takeIf drops a main activity that
                            // is finishing or destroyed.
                            val mainActivity = wm?.get()?.takeIf {
                                !it.isFinishing && !it.isDestroyed
                            }
                            // The music panel is hidden only when split screen is active and the
                            // panel is shown.
                            if (mainActivity != null && mainActivity.isSplitScreenActive() && mainActivity.isMusicPanelShown()) {
                                mainActivity.hideMusicPanel()
                            }
                            val applicationContext : Context = activity.applicationContext
                            // activate runs whether or not a usable main activity was found.
                            DeviceFeatureFlags.activate(applicationContext)
                        }
                    }
                }
            }
            8 -> {
                // Requires RESUMED or later, the opposite of code 7's check.
                if (!activity.isFinishing && !activity.isDestroyed && activity.lifecycle.currentState.compareTo(
                        Lifecycle.State.RESUMED
                    ) >= 0
                ) {
                    val wm = LauncherHelper.mainActivityRef
                    val mainActivity = wm?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
                    if (mainActivity != null) {
                        mainActivity.onLocalMusicResumed()
                    }
                    // The refresh is scheduled even when no live main activity exists.
                    BuiltinRules.scheduleRefresh(activity)
                }
            }
            9 -> {
                if (!activity.isFinishing && !activity.isDestroyed && activity.shouldSyncBrowseKey()) {
                    activity.applyBrowseKey(BrowseKey.current())
                }
            }
            10 -> {
                activity.runDeferredUpdate()
            }
            11 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (activity.canScan()) {
                        // While a scan is running, the activity is only told so; otherwise the
                        // category and search filters are both cleared and reapplied.
                        if (LocalMusicState.scanInProgress.get()) {
                            activity.onScanInProgress()
                        } else {
                            activity.categoryFilter = ""
                            activity.searchQuery = ""
                            activity.applyFilter()
                        }
                    }
                }
            }
            else -> {
                // Every code not matched above lands here and focuses the search box and shows the
                // keyboard, but only in search mode and only if the box exists.
                if (!activity.isFinishing && !activity.isDestroyed && activity.searchMode) {
                    val searchBox = activity.findViewById<EditText?>(R.id.et_local_music_search)
                    if (searchBox != null) {
                        searchBox.requestFocus()
                        activity.showKeyboard()
                    }
                }
            }
        }
    }
}
