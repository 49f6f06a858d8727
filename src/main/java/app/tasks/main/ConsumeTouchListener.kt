/*
 * Runs one of several deferred actions, chosen by the opcode given at construction. The same two
 * fields, view and showIme, take a different type and meaning for each action. run casts view to
 * the type that opcode expects, so a mismatched pair throws ClassCastException. The actions cover
 * showing the soft keyboard, music and lyric UI, loading a dynamic wallpaper file, forwarding a
 * connection change, passing location fixes to a native geo update, showing a permission prompt,
 * and finishing a gesture through a callback.
 */
package app.tasks.main

import androidx.core.content.ContextCompat
import app.util.LauncherUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.boot.ActivityTracker
import app.boot.NavBarActionTask
import app.boot.GestureState
import app.boot.PermissionPrompt
import app.launcher.ui.ControllerTask
import app.launcher.ui.DialogHelper
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.MusicCoverController
import app.launcher.ui.WallpaperFileTask
import app.launcher.ui.WallpaperFiles
import app.settings.PermissionUtils
import app.rentalor.TaskRunnable
import app.trafficlight.DisplayStatus
import app.trafficlight.TrafficLightManager
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import com.xlsyn.light.LightHandler

/**
 * [Runnable] that runs one of several posted tasks, chosen by [opcode].
 */
class ConsumeTouchListener(
    @JvmField val view: Any,
    @JvmField val showIme: Boolean,
    @JvmField val opcode: Int,
) : Runnable {

    /**
     * Convenience form for opcode 0 with showIme false, so run skips the insets controller and
     * goes straight to InputMethodManager.showSoftInput with SHOW_IMPLICIT.
     */
    constructor(view: View) : this(view, false, 0)

    /**
     * showIme is a per-opcode boolean: the keyboard route for 0, a value passed through for 1 to
     * 4, fix validity for 5, the grant result for 7, and the callback argument for every other
     * opcode.
     */
    override fun run() {
        when (opcode) {
            0 -> {
                val target = view as View
                if (showIme) {
                    val controller = ViewCompat.getWindowInsetsController(target)
                    if (controller != null) {
                        controller.show(WindowInsetsCompat.Type.ime())
                        // Returning here means showSoftInput is used only when showIme is false or
                        // there is no insets controller.
                        return
                    }
                }
                // This is the fallback path; when getSystemService returns null, no keyboard is
                // requested.
                val imm = ContextCompat.getSystemService(target.context, InputMethodManager::class.java)
                imm?.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
            }

            1 -> {
                (view as LocalMusicPlaybackService).restorePlayback(showIme)
            }

            2 -> {
                val controller = view as MusicCoverController
                val host = controller.host
                // The lyric toggle is updated only while the host UI is active and in the
                // foreground; otherwise the request is dropped, not queued.
                if (host.isUiActive() && host.isForeground()) {
                    controller.updateLyricToggle(showIme)
                }
            }

            3 -> {
                val controller = view as DynamicWallpaperController
                controller.resetCache()
                val activity = controller.activity
                // The cache is reset before listing, and only the first listed media file is used;
                // showIme goes both to the listing and to the follow-up task.
                val file = WallpaperFiles.listMedia(activity, showIme).firstOrNull()
                if (file == null) {
                    // When no file is found, a ControllerTask with code 9 is posted to the UI
                    // instead, and nothing is prepared.
                    activity.postToUi(ControllerTask(controller, 9))
                    return
                }
                // prepareFile runs on the current thread before posting, so the UI task receives
                // the prepared result together with the file.
                val prepared = DialogHelper.prepareFile(activity, file)
                activity.postToUi(WallpaperFileTask(controller, showIme, prepared, file))
            }

            4 -> {
                AcCoreServiceClient.dispatchConnectionChanged(view as AcCoreServiceClient, showIme)
            }

            5 -> {
                val location = view as Location
                val isLocationValid = showIme

                // Soft permission check
                val ctx = TrafficLightManager.appContext
                // A null appContext skips this check and falls through to the native branch. When
                // permission is gone, pending work, seeding and location updates are all stopped
                // and the state returns to waiting for GPS, so this fix is discarded.
                if (ctx != null && ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Log.w("TrafficLightMon", "location permission lost while running")
                    TrafficLightManager.cancelPending()
                    TrafficLightManager.cancelSeed()
                    TrafficLightManager.removeLocationUpdates()
                    TrafficLightManager.publishState(DisplayStatus.WAITING_GPS)
                } else if (TrafficLightManager.nativeReady) {
                    // Degrees are scaled to fixed-point ints with seven decimal places and
                    // truncated, so latitude 31.2304 becomes 312304000.
                    val lat = (location.latitude * 1.0E7).toInt()
                    val lng = (location.longitude * 1.0E7).toInt()
                    val angle = location.bearing.toInt()
                    if (location.hasBearing()) {
                        // The override is taken from any fix that has a bearing, before the
                        // freshness test below; a bearing of 360.0 truncates to 360 and is clamped
                        // to 359.
                        TrafficLightManager.angleOverride = angle.coerceIn(0, 359)
                    }
                    // Fixes that are not flagged valid must be recent enough
                    if (isLocationValid || location.time.let { fixTime ->
                            fixTime > 0L && (System.currentTimeMillis() - fixTime).let { age -> age <= 90000L && age >= -5000L }
                        }
                    ) {
                        // This is reached when the fix is flagged valid, or when its timestamp is
                        // at most 90 s old and at most 5 s ahead of now; a fix 100 s old, or one
                        // with time 0, leaves dataReady untouched.
                        val wasNotDataReady = !TrafficLightManager.dataReady
                        TrafficLightManager.dataReady = true
                        // The TaskRunnable is posted only on the first switch to dataReady, and
                        // only for a flagged-valid fix; a fresh but unflagged first fix sets
                        // dataReady without posting, and later valid fixes then no longer post
                        // either.
                        if (wasNotDataReady && isLocationValid) {
                            val gen = TrafficLightManager.generation
                            TrafficLightManager.mainHandler.post(TaskRunnable(gen, 11, false))
                        }
                    }
                    // The native update runs for every fix that passed the permission check, fresh
                    // or not; nativeReady is read again here.
                    if (TrafficLightManager.nativeReady) {
                        runCatching {
                            val lightHandler = LightHandler.getInstance()
                            // Speed goes from metres per second to whole km/h, so 10 m/s gives 36.
                            // Accuracy and altitude are truncated to ints, and longitude is passed
                            // before latitude.
                            lightHandler.nativeUpdateGeoPos(
                                location.time, lng, lat, angle,
                                (location.speed * 3.6f).toInt(),
                                location.accuracy.toInt(),
                                location.altitude.toInt(),
                            )
                        }.also { outcome ->
                            val error = outcome.exceptionOrNull()
                            // A failing native call is logged and only sets noDataWarned; it is
                            // not rethrown, so the runnable finishes normally.
                            if (error != null) {
                                LauncherUtils.logConcat("nativeUpdateGeoPos failed: ", error.message.toString(), "", "TrafficLightMon")
                                if (!TrafficLightManager.noDataWarned) {
                                    TrafficLightManager.noDataWarned = true
                                }
                            }
                        }
                    }
                }
            }

            // Kind 6 re-created media3's renderer event dispatch (library internals); nothing
            // constructs it and it stays out of the build (see README).

            7 -> {
                val activity = view as MainActivity
                val isGranted = showIme
                // The prompt appears only when the activity UI is active, no dialog is showing,
                // prompts are not blocked and the prompt key is not already in the prompt state;
                // the inverted grant flag is passed as the second argument.
                if (activity.isUiActive() && !DialogHelper.isShowing && !ActivityTracker.promptBlocked &&
                    !PermissionPrompt.state.contains(PermissionUtils.promptKey)
                ) {
                    PermissionPrompt.show(false, !isGranted)
                }
            }

            else -> {
                val isGranted = showIme
                @Suppress("UNCHECKED_CAST")
                val onFinished = view as (Boolean) -> Unit
                // The gesture flag is cleared and NavBarActionTask 13 (nav-bar state refresh) posted before the callback. The
                // callback runs even when the service or its handler is null.
                GestureState.inProgress = false
                val service = LauncherNavBarAccessibilityService.instance
                if (service != null) {
                    val handler = service.handler
                    if (handler != null) {
                        handler.post(NavBarActionTask(13))
                    }
                }
                onFinished.invoke(isGranted)
                // A tracked activity that is finishing or destroyed is treated as absent.
                val trackedActivity = ActivityTracker.activityRef?.get() as MainActivity?
                val activity = if (trackedActivity != null && !trackedActivity.isFinishing && !trackedActivity.isDestroyed) trackedActivity else null
                // The refresh needs the UI to be active and a content root to exist; otherwise the
                // panels are left as they are.
                if (activity != null && activity.isUiActive() && activity.contentRoot != null) {
                    // The home screen's dock and panels are filled again with the new state.
                    activity.refreshPanels()
                }
            }
        }
    }
}
