/*
 * Runs one of several launcher jobs chosen by a numeric kind: play the debounced click sound, open
 * a music app, reapply theme and traffic-light state, or refresh nav-bar, door-warning and
 * settings state. ClickSoundPlayer builds kind 0 and runs it on the main thread. Kind 3 ends by
 * building kind 4, which ends by running ItemClickTask kind 6, so one request cascades through
 * three steps. The force flag changes behaviour per kind and decides whether each next step is
 * posted or run inline.
 */
package app.launcher.control

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import app.boot.Analytics
import app.boot.CoreListener
import app.boot.ThemeCarScreen
import app.boot.ThemeMonitorService
import app.boot.ThemeSchedule
import app.boot.ThemeState
import app.boot.ThemeSystem
import app.cynetor.DoorWarningController
import app.launcher.ui.ToastHelper
import app.launcher.ui.TrunkOpenCallback
import app.localmusic.BooleanStateRunnable
import app.localmusic.ConnectionHub
import app.localmusic.LocalMusicLauncher
import app.localmusic.LocalMusicRefresher
import app.localmusic.LocalMusicUtils
import app.music.AppLabelFormatter
import app.music.MainHandler
import app.music.MusicAppRegistry
import app.music.MusicAppResolver
import app.music.MusicPlaybackHub
import app.music.MusicPlaybackState
import app.music.PackageFilters
import app.settings.ItemClickTask
import app.trafficlight.TrafficLightHelper
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import app.launcher.task.MainThread

/**
 * taskId picks the branch in run: 0, 2 and 3 have their own branches, and every other value,
 * including 4, takes the final branch.
 */
class BackgroundTask(
    @JvmField val app: Context,
    @JvmField val force: Boolean,
    @JvmField val taskId: Int,
) : Runnable {

    constructor(force: Boolean, app: Context, taskId: Int) : this(app, force, taskId)

    override fun run() {
        when (taskId) {
            0 -> {
                // Without force the click-sound preference must be on; a forced run plays even
                // when it is off.
                if (!force && !ClickSoundPlayer.isEnabled(app)) {
                    return
                }
                val now = SystemClock.uptimeMillis()
                // Debounce: a play is attempted only if at least 90 ms passed since the last
                // attempt, so clicks at 1000 and 1050 ms play once and a third at 1095 ms plays
                // again.
                if (now - ClickSoundPlayer.lastClickTime >= 90L) {
                    // Creates the pool only on the first call; the sample loads asynchronously and
                    // SoundLoadListener sets loaded, so clicks stay silent until then.
                    ClickSoundPlayer.loadSound(app)
                    if (ClickSoundPlayer.loaded) {
                        val soundPool = ClickSoundPlayer.soundPool
                        if (soundPool != null) {
                            val soundId = ClickSoundPlayer.soundId
                            if (soundId != 0) {
                                // The timestamp moves only when a play is actually attempted, so
                                // skipped or silent clicks do not extend the debounce window.
                                ClickSoundPlayer.lastClickTime = now
                                if (soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f) == 0) {
                                    Log.w("ClickSound", "SoundPool.play returned 0")
                                }
                            }
                        }
                    }
                }
            }
            // Kind 1 is left out: nothing constructs it and LocalMusicActivity.needsRefresh/pendingTrack and
            // ConnectionHub.state exist nowhere.
            2 -> {
                if (force) {
                    try {
                        Analytics.prepare()
                    } catch (unused: Throwable) {
                    }
                }
                val pinnedPackage = MusicPlaybackState.getPinnedPackage(app)
                var lastPackage = app.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getString("music_last_package", null)?.trim()
                if (lastPackage == null || lastPackage.length <= 0) {
                    lastPackage = null
                }
                // A vehicle-media pin, or no pin and a vehicle-media last package, hands the
                // opening to MusicPlaybackHub's vehicle multimedia instead of picking an app here.
                if (AppLabelFormatter.isBlankName(pinnedPackage) ||
                    (pinnedPackage == null && AppLabelFormatter.isBlankName(lastPackage))
                ) {
                    MusicPlaybackHub.enqueueLoad(app, TrunkOpenCallback(app, force))
                    return
                }
                // Vehicle-media entries are dropped so only real apps are ranked; a null entry
                // becomes an empty string for the comparison.
                val candidates = MusicAppResolver.getMusicPackages(app).filter { pkg ->
                    val trimmed = pkg?.trim() ?: ""
                    trimmed != "__vehicle_multimedia__" && trimmed != "com.fenvevia.mediacenter"
                }
                var lastPkgTrimmed = app.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getString("music_last_package", null)?.trim()
                if (lastPkgTrimmed == null || lastPkgTrimmed.length <= 0) {
                    lastPkgTrimmed = null
                }
                if (lastPkgTrimmed != null &&
                    (lastPkgTrimmed == "__vehicle_multimedia__" || lastPkgTrimmed == "com.fenvevia.mediacenter")
                ) {
                    lastPkgTrimmed = null
                }
                val resolvedPackage =
                    if (lastPkgTrimmed != null) AppLabelFormatter.resolveRealPackage(app, lastPkgTrimmed) else null
                var ranked = candidates
                // With no candidates the list becomes the resolved last package, or the built-in
                // local-music sentinel when there is none, followed by
                // MusicAppRegistry.musicPackages without duplicates; no last package gives
                // [__builtin_local_music__, registry entries...].
                if (candidates.isEmpty()) {
                    val first =
                        if (resolvedPackage != null && !resolvedPackage.isBlank()) resolvedPackage else "__builtin_local_music__"
                    ranked = (listOf(first) + MusicAppRegistry.musicPackages).distinct()
                } else if (resolvedPackage != null && !resolvedPackage.isBlank()) {
                    // Candidates belonging to the same app as the last used one go first
                    val related = candidates.filter { pkg ->
                        pkg == resolvedPackage ||
                            AppLabelFormatter.isSameFamily(app, pkg, resolvedPackage) ||
                            resolvedPackage.startsWith(pkg) ||
                            pkg.startsWith(resolvedPackage.removeSuffix(".auto").removeSuffix(".car"))
                    }
                    // Matching is loose: with resolved a.b.car, candidate a.b matches because
                    // a.b.car starts with it, and a.b.x matches because it starts with a.b. With
                    // no match the resolved package goes in front; otherwise related ones move to
                    // the front in their original order.
                    ranked = if (related.isEmpty()) {
                        listOf(resolvedPackage) + ranked
                    } else {
                        (related + ranked).distinct()
                    }
                }
                // Tries the pinned package, the raw last package and only the first ranked entry,
                // in that order, keeping the first that passes the installed filter; later ranked
                // entries are never tried.
                val target = sequenceOf(
                    pinnedPackage,
                    if (lastPackage == null || AppLabelFormatter.isBlankName(lastPackage)) null else lastPackage,
                    ranked.firstOrNull(),
                ).filter(PackageFilters.isInstalledFilter).firstOrNull()
                if (target != null) {
                    // A blocked target falls back to built-in local music when that counts as a
                    // music package; otherwise a toast is shown and nothing opens.
                    if (AppLabelFormatter.isBlockedPackage(app, target)) {
                        if (MusicAppResolver.isMusicPackage(app, "__builtin_local_music__")) {
                            MainHandler.openLocalMusic(app)
                            return
                        }
                        ToastHelper.show(app, false, 2131822630)
                        return
                    }
                    val launchIntentForPackage = app.packageManager.getLaunchIntentForPackage(target)
                    if (launchIntentForPackage != null) {
                        // Outside forced runs the package is recorded before launching, and the
                        // earlier value is kept so it can be put back if the launch throws.
                        val previous = if (!force) Analytics.trackPackage(target) else null
                        val result = runCatching {
                            app.startActivity(launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        if (result.isSuccess) {
                            MusicPlaybackState.pinPackage(app, target)
                            return
                        }
                        if (!force) {
                            Analytics.restore(previous)
                        }
                        ToastHelper.show(app, false, R.string.toast_launch_failed)
                        return
                    }
                }
                // Reached when no target passed the filter or it has no launch intent: built-in
                // music first, then vehicle multimedia, otherwise a toast.
                if (MusicAppResolver.isUsingBuiltinMusic(app)) {
                    MainHandler.openLocalMusic(app)
                } else if (MusicAppResolver.isVehicleMultimediaEnabled(app)) {
                    MusicPlaybackHub.enqueueLoad(app, TrunkOpenCallback(app, force))
                } else {
                    ToastHelper.show(app, false, 2131822630)
                }
            }
            3 -> {
                // The theme-mode preference selects one source: 100 enables ThemeState, 101
                // ThemeSchedule, and any value other than 1, 2, 100 and 101 enables ThemeSystem;
                // modes 1 and 2 enable none of the three.
                if (ThemeMonitorService.getThemeModePref(app) == 100) {
                    ThemeState.setEnabled(app, true)
                }
                val themeMode = ThemeMonitorService.getThemeModePref(app)
                if (themeMode != 2 && themeMode != 1 && themeMode != 100 && themeMode != 101) {
                    ThemeSystem.setEnabled(app, true)
                }
                if (ThemeMonitorService.getThemeModePref(app) == 101) {
                    ThemeSchedule.setEnabled(app, true)
                }
                if (ThemeCarScreen.isCarScreenThemeEnabled(app)) {
                    ThemeCarScreen.syncFromThemeMode(app)
                } else {
                    ThemeCarScreen.restoreSavedStyle(app)
                }
                if (TrafficLightHelper.isOn(app)) {
                    TrafficLightHelper.applyState(app)
                } else {
                    // With the traffic light off, any pending callback is removed from its handler
                    // and cleared, and the helper is marked stopped.
                    val pending = TrafficLightHelper.pendingTask
                    if (pending != null) {
                        TrafficLightHelper.handler.removeCallbacks(pending)
                    }
                    TrafficLightHelper.pendingTask = null
                    TrafficLightHelper.stopped = true
                }
                // Chains to the final branch: a forced run posts it to the main thread, an
                // unforced one runs it inline right away.
                val next = BackgroundTask(app, force, 4)
                if (force) {
                    MainThread.handler.post(next)
                } else {
                    next.run()
                }
            }
            else -> {
                // Runs for kind 4 and any unlisted kind; the nav-bar button is released on every
                // pass, forced or not.
                CoreListener.releaseNavBarButton(app, true)
                if (force) {
                    // Door warnings need the running accessibility service, so with no instance
                    // this step is skipped. The warning stops only when door, sound and trunk
                    // warnings are all off; any one on starts it.
                    val service = LauncherNavBarAccessibilityService.instance
                    if (service != null) {
                        if (!DoorWarningController.isDoorWarningEnabled(service) &&
                            !DoorWarningController.isSoundWarningEnabled(service) &&
                            !DoorWarningController.isTrunkWarningEnabled(service)
                        ) {
                            DoorWarningController.stopWarning()
                        } else {
                            DoorWarningController.startWarning(service)
                        }
                    }
                    if (TrafficLightHelper.isOn(app)) {
                        TrafficLightHelper.applyState(app)
                    }
                }
                val task = ItemClickTask(app, 6)
                if (force) {
                    MainThread.handler.post(task)
                } else {
                    task.run()
                }
            }
        }
    }
}
