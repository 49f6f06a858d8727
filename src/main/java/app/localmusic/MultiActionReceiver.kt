/*
 * Routes each broadcast to one UI or service object, chosen by the integer kind fixed at
 * construction. The target is cast to the class that kind expects, so a mismatched pair throws
 * ClassCastException on the first matching broadcast. Most branches check the intent action, then
 * either call the target directly or hand it to a task (runTask, handler.post, runOnUiThread)
 * along with a small mode number. Clock branches clear the lunar date formatter's cache on a time
 * zone change before redrawing. A private helper turns the active connection into an integer
 * network type code.
 */
package app.localmusic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.widget.TextView
import app.boot.BootRunnable
import app.boot.LunarDateFormatter
import app.boot.NavBarRecoverTask
import app.launcher.ui.AppListHelper
import app.launcher.ui.CacheCleaner
import app.launcher.ui.ClockTickAction
import app.launcher.ui.DesktopClock
import app.launcher.ui.DialogHelper
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.ReceivePanelController
import app.launcher.ui.TextLoadAction
import app.launcher.ui.ToastHelper
import app.launcher.ui.ViewRefreshAction2
import app.launcher.ui.WallpaperUploadTask
import app.launcher.ui.WeatherPanel
import app.statusbar.StatusInfoController
import com.fenvevia.qiangu.launcher.AppListActivity
import com.fenvevia.qiangu.launcher.LauncherApp
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File

/**
 * One instance serves exactly one kind. The compiler does not tie kind to the type of target, so
 * the registering code must pair them correctly.
 */
class MultiActionReceiver(val kind: Int, val target: Any) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (kind) {
            0 -> {
                if (intent?.action == "android.media.AUDIO_BECOMING_NOISY") {
                    val player = target as MusicPlayer
                    // The player is paused only if it is not released and its playbackType is
                    // NavBarBootstrap.MEDIA; any other playback type keeps playing when audio
                    // becomes noisy.
                    if (!player.released && player.playbackType == NavBarBootstrap.MEDIA) {
                        player.pause()
                    }
                }
            }
            1 -> {
                // The date text is refreshed for every broadcast, including a null intent. Only
                // TIMEZONE_CHANGED also clears the formatter cache first, so the redraw does not
                // reuse dates computed for the old zone.
                if (intent?.action == "android.intent.action.TIMEZONE_CHANGED") {
                    LunarDateFormatter.resetCache()
                }
                (target as DesktopClock).updateDateText()
            }
            2 -> {
                // A null intent or a null action ends the call without touching the controller.
                val action = intent?.action ?: return
                val controller = target as DynamicWallpaperController
                when (action) {
                    "com.fenvevia.qiangu.launcher.WALLPAPER_LAN_START_FAILED" -> {
                        var errMsg = intent.getStringExtra("wallpaper_lan_error")
                        val activity = controller.activity
                        // When the extra is missing, the wallpaper_webserver_disabled text is
                        // used, so the error toast always shows a reason.
                        if (errMsg == null) {
                            errMsg = activity.getString(R.string.wallpaper_webserver_disabled)
                        }
                        ToastHelper.show(activity, activity.getString(R.string.wallpaper_upload_error, errMsg), true)
                        // If the controller has no view, the refresh is skipped.
                        controller.getView()?.let { controller.refreshLater(it) }
                    }
                    "com.fenvevia.qiangu.launcher.WALLPAPER_LAN_STATE" -> {
                        controller.getView()?.let { controller.refreshLater(it) }
                    }
                    "com.fenvevia.qiangu.launcher.WALLPAPER_UPLOAD_OK" -> {
                        val path = intent.getStringExtra("wallpaper_uploaded_path")
                        // fileName is the last path segment: "/sdcard/a/b.jpg" gives "b.jpg". A
                        // null path gives an empty string, which leads to the resource toast.
                        val fileName = path?.let { File(it).name }.orEmpty()
                        if (!fileName.isBlank()) {
                            val textView = controller.getView()?.findViewById<View>(R.id.weather_section)?.findViewById<TextView>(R.id.weather_text)
                            DialogHelper.showUploadedName(controller.activity, textView, fileName)
                        } else {
                            ToastHelper.showResource(controller.activity, false, R.string.wallpaper_upload_from_phone)
                        }
                        // A null or blank path falls back to onImportClick. Otherwise the cache is
                        // reset, the count labels are updated with null, and a mode 4
                        // WallpaperUploadTask runs for that path.
                        if (path == null || path.isBlank()) {
                            controller.onImportClick()
                        } else {
                            controller.resetCache()
                            controller.getView()?.let { controller.updateCountLabels(it, null) }
                            controller.activity.runTask(WallpaperUploadTask(controller, path, 4))
                        }
                    }
                }
            }
            3 -> {
                val action = intent?.action ?: return
                val panel = target as WeatherPanel
                when (action) {
                    "android.intent.action.TIMEZONE_CHANGED", "android.intent.action.TIME_SET" -> {
                        // A clock change or time zone change runs ClockTickAction in mode 1. The
                        // minute tick below uses mode 0.
                        panel.activity.runTask(ClockTickAction(panel, 1))
                    }
                    "android.intent.action.TIME_TICK" -> {
                        panel.activity.runTask(ClockTickAction(panel, 0))
                    }
                }
            }
            4 -> {
                val action = intent?.action ?: return
                val controller = target as ReceivePanelController
                when (action) {
                    "com.fenvevia.qiangu.launcher.FILE_RECEIVE_START_FAILED" -> {
                        // The error extra may be null and is passed through unchanged in mode 1. A
                        // successful upload passes the file name in mode 0.
                        val message = intent.getStringExtra("file_receive_error")
                        (controller.host as MainActivity).runTask(TextLoadAction(controller, message, 1))
                    }
                    "com.fenvevia.qiangu.launcher.FILE_RECEIVE_STATE" -> {
                        (controller.host as MainActivity).runTask(ViewRefreshAction2(controller, 1))
                    }
                    "com.fenvevia.qiangu.launcher.FILE_RECEIVE_UPLOAD_OK" -> {
                        val fileName = intent.getStringExtra("file_receive_uploaded_name").orEmpty()
                        // A blank or missing name produces no UI update.
                        if (!fileName.isBlank()) {
                            (controller.host as MainActivity).runTask(TextLoadAction(controller, fileName, 0))
                        }
                    }
                }
            }
            6 -> {
                val controller = target as StatusInfoController
                // Kind 6 acts only while the controller is both running and timeActive. Otherwise
                // the broadcast is ignored.
                if (controller.running) {
                    if (controller.timeActive) {
                        if (intent?.action == "android.intent.action.TIMEZONE_CHANGED") {
                            LunarDateFormatter.resetCache()
                            // The last epoch day is overwritten together with the cache reset,
                            // before updateDateAndLocale runs.
                            controller.lastEpochDay = Int.MIN_VALUE
                        }
                        controller.updateDateAndLocale()
                    }
                }
            }
            // Kinds 5, 7 and 8 re-created library receivers (a fragment callback, media3's
            // network-type observer and audio-capabilities receiver); nothing registers them, so
            // they stay out of the build (see README).
            5, 7, 8 -> Unit
            9 -> {
                if (intent == null) return
                val action = intent.action ?: return
                // PACKAGE_REMOVED with REPLACING set is skipped. During an update Android also
                // sends PACKAGE_ADDED and PACKAGE_REPLACED for the new version, and those already
                // trigger the clear. Any other action leaves the caches alone.
                val shouldClear = when (action) {
                    "android.intent.action.PACKAGE_ADDED", "android.intent.action.PACKAGE_CHANGED", "android.intent.action.PACKAGE_REPLACED" -> true
                    "android.intent.action.PACKAGE_REMOVED" -> !intent.getBooleanExtra("android.intent.extra.REPLACING", false)
                    else -> false
                }
                if (shouldClear) {
                    val activity = target as AppListActivity
                    // The shared cache holders are cleared before the activity's own list, so the
                    // reload cannot read entries from them.
                    CacheCleaner.clearAllCaches()
                    AppListHelper.clearCache()
                    // The cached list is dropped and marked invalid before the reload starts and
                    // the UI runnable is posted, so the reload cannot reuse the old list.
                    activity.cachedApps = null
                    activity.cacheValid = false
                    activity.appLoader()
                    activity.runOnUiThread(BootRunnable(activity, 2))
                }
            }
            10 -> {
                if (intent?.action == "android.intent.action.SCREEN_ON") {
                    val app = target as LauncherApp
                    // Removing before posting keeps at most one pending copy of screenOnTask.
                    // Rapid repeated SCREEN_ON broadcasts then run it once per post rather than
                    // piling up.
                    app.handler.removeCallbacks(app.screenOnTask)
                    app.handler.post(app.screenOnTask)
                }
            }
            else -> {
                // This branch handles every kind not matched above, including negative values.
                // Each SCREEN_ON posts a new mode 6 NavBarRecoverTask without removing earlier
                // posts.
                if (intent?.action == "android.intent.action.SCREEN_ON") {
                    val service = target as LauncherNavBarAccessibilityService
                    service.handler.post(NavBarRecoverTask(service, 6))
                }
            }
        }
    }

    // Maps the active connection to a network type code: 0 unknown, 1 offline
    private fun resolveNetworkType(context: Context): Int {
        // A missing connectivity service yields 0, the same as unknown.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return 0
        val info = try {
            manager.activeNetworkInfo
        } catch (e: SecurityException) {
            // A SecurityException while reading the active network is also reported as 0.
            return 0
        }
        // No active network, or one that is not connected, yields 1.
        if (info == null || !info.isConnected) return 1
        // Worked cases: type 1 gives 2. Type 0, 4 or 5 with subtype 13 gives 5, and with subtype 1
        // gives 3. Type 6 also gives 5, type 9 gives 7, and any other type gives 8.
        return when (info.type) {
            1 -> 2
            0, 4, 5 -> when (info.subtype) {
                // Subtype 20 is NR; it yields 9 only from API 29, otherwise 0.
                20 -> if (Build.VERSION.SDK_INT >= 29) 9 else 0
                18 -> 2
                13 -> 5
                3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                1, 2 -> 3
                else -> 6
            }
            6 -> 5
            9 -> 7
            else -> 8
        }
    }
}
