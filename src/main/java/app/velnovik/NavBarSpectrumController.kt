/*
 * Drives the navigation-bar spectrum: it reads the spectrum preferences, follows playback
 * snapshots from MusicPlaybackHub, and decides whether the bottom strip view and the side strips
 * are shown and whether a NavBarSpectrumCapture runs. refresh is the full entry point; it applies
 * styles, registers for snapshots and ends in onPreferencesChanged. onPreferencesChanged takes one
 * of three paths: vehicle media hides everything, inactive playback pauses capture and posts a
 * delayed runnable, and active playback shows the views and starts capture. Levels come back
 * through a SpectrumCallback that ignores any capture other than the current one. destroyed is
 * permanent, while stopped blocks most work after disable.
 */
package app.velnovik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import app.apps.LicenseManager
import app.boot.MusicSource
import app.desktop.DesktopChangeListener
import app.dock.pip.DelayedTaskRunnable
import tasks.AcIntReader
import app.music.DisplayTarget
import app.music.MusicPlaybackHub
import app.music.MusicPlaybackSnapshot
import app.tasks.ui.AppListAdapter
import app.util.LauncherUtils
import app.widget.CheckBoxHelper
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.velnovik.NavBarSpectrumView
import kotlin.jvm.internal.Ref

class NavBarSpectrumController(
    context: Context,
    navView: View
) {

    internal val appContext: Context = context.applicationContext
    internal val handler = Handler(Looper.getMainLooper())

    internal val navView: NavBarSpectrumView? = navView.findViewById(R.id.navBarSpectrumView)
    internal val stripViews = NavBarSpectrumSide(context)
    internal val side: NavBarSpectrumSide get() = stripViews

    internal val snapshotCallback = DesktopChangeListener(7, this)
    internal val showRunnable = DelayedTaskRunnable(
        10, this
    )

    internal var capture: NavBarSpectrumCapture? = null
    /**
     * True while a capture is meant to run; startCapture reuses the existing capture only when
     * this is set.
     */
    internal var wanted = false
    internal var destroyed = false
    internal var stopped = false
    internal var registered = false

    internal var isPlaying = false
    internal var mediaActive = false
    internal var isVehicleMedia = false
    /**
     * Latch so the vehicle-media handler is posted once per switch into vehicle media; onSnapshot
     * clears it when the source leaves vehicle media.
     */
    internal var wasVehicleMedia = false
    /**
     * Uptime of the last frame loud enough to count, or 0 after a reset. SpectrumCallback uses it
     * to keep drawing quiet frames for a short time.
     */
    internal var lastAttempt = 0L
    /**
     * Set when scheduleAttach has paused the capture. onPreferencesChanged re-enables the capture
     * and clears the flag once playback is active again.
     */
    internal var attachRequested = false
    /**
     * Bumped by each cancelPending and by each scheduleAttach post, and passed to the posted
     * runnable.
     */
    internal var generation = 0
    /**
     * The single delayed runnable posted by scheduleAttach. While it is non-null, refresh still
     * treats the views as eligible for display.
     */
    internal var pendingHide: AppListAdapter? = null

    fun refresh() {
        if (destroyed) return

        val enabled = NavBarSpectrumPrefs.isEnabled(appContext)
        if (enabled && !stopped) {
            // Pulls the current snapshot first so isVehicleMedia and isPlaying are up to date
            // before visibility is decided.
            MusicPlaybackHub.getCurrentState()?.let(::onSnapshot)
            updateFollowMedia()
        } else {
            mediaActive = false
        }

        val mode = NavBarSpectrumPrefs.getSpectrumStyle(appContext)
        val colors = NavBarSpectrumPrefs.getSpectrumColors(appContext)
        val thickness = NavBarSpectrumPrefs.getThicknessPx(appContext)
        // Views stay eligible while capture is wanted or a delayed runnable is pending, so a short
        // pause in playback does not hide them at once.
        val shouldShowInState = !isVehicleMedia && (wanted || pendingHide != null)
        if (enabled && mode.isStrip()) {
            // STRIP_RTL and STRIP_CENTER map to their own draw modes; every other strip style
            // draws left to right.
            navView?.drawMode = when (mode) {
                NavBarSpectrumStyle.STRIP_RTL -> StripDrawMode.STRIP_BOTTOM_RTL
                NavBarSpectrumStyle.STRIP_CENTER -> StripDrawMode.STRIP_BOTTOM_CENTER
                else -> StripDrawMode.STRIP_BOTTOM_LTR
            }
            applyColors(colors, thickness)
            if (!stopped && !isVehicleMedia && (isActive() || shouldShowInState)) {
                navView?.visibility = View.VISIBLE
            } else {
                navView?.visibility = View.GONE
                navView?.reset()
            }
        } else {
            navView?.visibility = View.GONE
            navView?.clear()
        }

        if (enabled && !stopped && (isActive() || shouldShowInState)) {
            stripViews.update(mode, colors, thickness)
        } else if (stopped && enabled && (mode.isLeftSide() || mode.isRightSide())) {
            stripViews.hide()
        } else {
            stripViews.detach()
        }

        // The percent is clamped to 10..100 and divided by 50, so the default 50 gives 1.0, 10
        // gives 0.2 and a stored 150 gives 2.0.
        capture?.sensitivity =
            appContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getInt("nav_bar_spectrum_sensitivity_percent", 50)
                .coerceIn(10, 100)
                .div(50f)

        if (!enabled) {
            unregisterSnapshot()
            stopCapture()
            navView?.reset()
            stripViews.detach()
            return
        }

        if (stopped) {
            unregisterSnapshot()
            stopCapture()
            navView?.reset()
            if (mode.isLeftSide() || mode.isRightSide()) stripViews.hide() else stripViews.detach()
            return
        }

        // Registers only once. Monitoring is switched on only if it was off, and the current state
        // is applied before the listener is added.
        if (!destroyed && !registered) {
            MusicPlaybackHub.init(appContext)
            if (!MusicPlaybackHub.spectrumMonitoring) {
                MusicPlaybackHub.spectrumMonitoring = true
                MusicPlaybackHub.applyMonitoring()
                MusicPlaybackHub.publishState()
            }
            MusicPlaybackHub.getCurrentState()?.let(::onSnapshot)
            MusicPlaybackHub.addListener(snapshotCallback, DisplayTarget.Spectrum)
            registered = true
        }

        onPreferencesChanged()
    }

    /**
     * Idempotent. Afterwards, refresh takes the stopped path, and scheduleShow, startCapture and
     * scheduleAttach return early.
     */
    fun disable() {
        if (destroyed || stopped) return
        stopped = true
        handler.removeCallbacks(showRunnable)
        cancelPending()
        unregisterSnapshot()
        stopCapture()
        navView?.reset()
        val mode = NavBarSpectrumPrefs.getSpectrumStyle(appContext)
        if (NavBarSpectrumPrefs.isEnabled(appContext) && (mode.isLeftSide() || mode.isRightSide())) {
            stripViews.hide()
        } else {
            stripViews.detach()
        }
    }

    /**
     * Final teardown. Afterwards, refresh, disable and destroy return at once, and showSpectrum,
     * scheduleShow, startCapture and scheduleAttach refuse to start.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        handler.removeCallbacks(showRunnable)
        cancelPending()
        unregisterSnapshot()
        stopCapture()
        navView?.visibility = View.GONE
        clearStrips()
        stripViews.detach()
    }

    /**
     * Reads the enabled flag straight from preferences and also requires the license, whereas
     * refresh goes through NavBarSpectrumPrefs.isEnabled.
     */
    fun onPreferencesChanged() {
        if (!appContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("nav_bar_spectrum_enabled", false)
            || !LicenseManager.isAppUnlocked(appContext)) {
            mediaActive = false
            cancelPending()
            stopCapture()
            return
        }

        updateFollowMedia()
        when {
            // Vehicle media: the capture is fully released and the views are cleared and hidden.
            // Since scheduleShow returns early while isVehicleMedia is set, that call here only
            // removes a pending show.
            isVehicleMedia -> {
                cancelPending()
                releaseCapture()
                clearStrips()
                hideAndStop()
                scheduleShow()
            }

            // Not playing: the capture is paused rather than released, and a delayed runnable is
            // posted.
            !isActive() -> {
                scheduleAttach()
                scheduleShow()
            }

            else -> {
                // Active again: any pending runnable is cancelled, and a capture paused by
                // scheduleAttach is re-enabled before the views are shown.
                cancelPending()
                if (attachRequested) {
                    attachRequested = false
                    capture?.setCaptureEnabled(true)
                }
                showSpectrum()
                startCapture()
                scheduleShow()
            }
        }
    }

    fun onSnapshot(snapshot: MusicPlaybackSnapshot) {
        val wasVehicle = isVehicleMedia
        val vehicle = snapshot.state
        val source = snapshot.source
        // Idle vehicle media while a third-party player is playing counts as third-party.
        val effectiveSource =
            if (source != MusicSource.VehicleMedia) source
            else if (!snapshot.playing && vehicle.isPlaying == true) MusicSource.ThirdParty
            else MusicSource.VehicleMedia
        // Example: source VehicleMedia with snapshot.playing false and vehicle.isPlaying true
        // becomes ThirdParty. isVehicleMedia is then false and isPlaying takes vehicle.isPlaying,
        // which is true.
        isVehicleMedia = effectiveSource == MusicSource.VehicleMedia
        isPlaying = when {
            isVehicleMedia -> false
            source == MusicSource.VehicleMedia -> vehicle.isPlaying == true
            else -> snapshot.playing
        }
        // Leaving vehicle media clears the latch so the next switch into it posts the handler
        // again.
        if (wasVehicle && !isVehicleMedia) wasVehicleMedia = false

        // Posted only when the feature is enabled and unlocked. Otherwise the latch stays unset,
        // so a later snapshot tries again.
        if (isVehicleMedia && !wasVehicleMedia) {
            val sp = appContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            if (sp.getBoolean("nav_bar_spectrum_enabled", false) && LicenseManager.isAppUnlocked(appContext)) {
                wasVehicleMedia = true
                handler.post(AcIntReader(26, this))
            }
        }
    }

    internal fun showSpectrum() {
        if (destroyed || stopped || isVehicleMedia || !NavBarSpectrumPrefs.isEnabled(appContext)) return

        val mode   = NavBarSpectrumPrefs.getSpectrumStyle(appContext)
        val colors     = NavBarSpectrumPrefs.getSpectrumColors(appContext)
        val thickness = NavBarSpectrumPrefs.getThicknessPx(appContext)
        if (mode.isStrip()) {
            navView?.drawMode = when (mode) {
                NavBarSpectrumStyle.STRIP_RTL -> StripDrawMode.STRIP_BOTTOM_RTL
                NavBarSpectrumStyle.STRIP_CENTER -> StripDrawMode.STRIP_BOTTOM_CENTER
                else -> StripDrawMode.STRIP_BOTTOM_LTR
            }
            applyColors(colors, thickness)
            navView?.visibility  = View.VISIBLE
        }
        if (mode.isLeftSide() || mode.isRightSide()) stripViews.update(mode, colors, thickness)
    }

    /**
     * Always drops a pending show first, so repeated calls restart the 900 ms delay. Nothing is
     * posted for vehicle media, or when playback is inactive and following other media is off.
     */
    internal fun scheduleShow() {
        handler.removeCallbacks(showRunnable)
        if (destroyed || stopped) return
        val sp = appContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        if (!sp.getBoolean("nav_bar_spectrum_enabled", false) || !LicenseManager.isAppUnlocked(appContext)
            || isVehicleMedia || (!isActive() && !LauncherUtils.getBooleanPref(0, appContext, "launcher_prefs", "nav_bar_spectrum_follow_other_media", false))) return

        handler.postDelayed(showRunnable, 900L)
    }

    internal fun startCapture() {
        if (destroyed || stopped || isVehicleMedia) return
        val existing = if (wanted) capture else null
        if (existing != null) {
            existing.sensitivity =
                appContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getInt("nav_bar_spectrum_sensitivity_percent", 50)
                    .coerceIn(10, 100)
                    .div(50f)
            // An attached capture has captureSession 0. Any other value, including Int.MIN_VALUE
            // after release, gets a fresh attach; otherwise the existing visualizer is just
            // re-enabled.
            if (existing.visualizer == null || existing.captureSession != 0) existing.attach()
            else existing.setCaptureEnabled(true)
            return
        }

        wanted = true
        // The Ref is filled before the callback can be used, so the callback compares ctrl.capture
        // against the exact instance it was built for, and frames from a replaced capture are
        // dropped.
        val ref   = Ref.ObjectRef<NavBarSpectrumCapture>()
        ref.element = NavBarSpectrumCapture(appContext, SpectrumCallback(
            this, 0, ref))
        ref.element!!.sensitivity =
            appContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getInt("nav_bar_spectrum_sensitivity_percent", 50)
                .coerceIn(10, 100)
                .div(50f)
        val cap = ref.element
        capture = cap
        cap.attach()
    }

    internal fun stopCapture() {
        handler.removeCallbacks(showRunnable)
        cancelPending()
        releaseCapture()
        lastAttempt = 0L
    }

    /**
     * capture is cleared before release, so levels from the old instance fail the identity check
     * in SpectrumCallback.
     */
    internal fun releaseCapture() { wanted = false; attachRequested = false; val cap = capture; capture = null; cap?.release(); lastAttempt = 0L }

    internal fun hideAndStop() { navView?.visibility = View.GONE; navView?.reset(); stripViews.detach() }

    internal fun scheduleAttach() {
        // Returns when there is nothing to pause: no capture, none wanted and no runnable pending.
        if (destroyed || stopped || isVehicleMedia || (capture == null && !wanted && pendingHide == null)) return
        val cap = capture
        // The capture is paused only once per pause cycle. attachRequested also makes
        // SpectrumCallback drop frames in the meantime.
        if (!attachRequested && cap != null) { attachRequested = true; cap.setCaptureEnabled(false); clearStrips() }
        // At most one delayed runnable is pending at a time.
        if (destroyed || stopped || pendingHide != null) return
        val runnable = AppListAdapter(++generation, this, 11)
        pendingHide = runnable
        handler.postDelayed(runnable, 1_200L)
    }

    internal fun cancelPending() {
        // generation moves on with every cancel, so the next scheduleAttach post carries a new
        // value.
        generation++
        pendingHide?.let(handler::removeCallbacks)
        pendingHide = null
    }

    /**
     * mediaActive is true only when following other media is on, the source is not vehicle media,
     * nothing is reported playing and CheckBoxHelper.isChecked returns true. An exception counts
     * as false.
     */
    internal fun updateFollowMedia() {
        val sp = appContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        if (!sp.getBoolean("nav_bar_spectrum_follow_other_media", false) || isVehicleMedia) { mediaActive = false; return }
        if (isPlaying) { mediaActive = false; return }
        mediaActive = runCatching { CheckBoxHelper.isChecked(appContext) }.getOrDefault(false)
    }

    /**
     * Both playing and mediaActive count as active, but never while stopped or on vehicle media.
     */
    internal fun isActive() = !stopped && !isVehicleMedia && (isPlaying || mediaActive)

    internal fun applyColors(colors: IntArray, thickness: Float) {
        // Fewer than three colors leave the view's color unchanged, while the thickness is still
        // applied.
        navView?.also { view ->
            if (colors.size >= 3) view.setColorRgb(
                colors[0], colors[1], colors[2]
            )
            view.setStripThicknessPx(thickness)
        }
    }

    internal fun clearStrips() { navView?.clear(); stripViews.leftStrip?.clear(); stripViews.rightStrip?.clear() }

    /**
     * Turns monitoring off only if it is on, so repeated calls do not re-apply monitoring; the
     * listener is removed either way.
     */
    internal fun unregisterSnapshot() {
        registered = false
        if (MusicPlaybackHub.spectrumMonitoring) {
            MusicPlaybackHub.spectrumMonitoring = false
            MusicPlaybackHub.applyMonitoring()
        }
        MusicPlaybackHub.removeListener(snapshotCallback)
    }

    internal fun refreshDisplay() {
        val mode = NavBarSpectrumPrefs.getSpectrumStyle(appContext)
        val colors   = NavBarSpectrumPrefs.getSpectrumColors(appContext)
        val thickness = NavBarSpectrumPrefs.getThicknessPx(appContext)
        applyColors(colors, thickness)
        // Side strips are updated only while active; a disabled feature detaches them, and an
        // inactive state leaves them as they are.
        if (!NavBarSpectrumPrefs.isEnabled(appContext)) stripViews.detach() else if (!stopped && isActive()) stripViews.update(mode, colors, thickness)
    }

    companion object {
        /**
         * Routes one level to the bottom strip for strip styles. It reaches each side strip only
         * while the strips are attached and that strip is visible.
         */
        internal fun applyStripLevel(controller: NavBarSpectrumController, revLevel: Float) {
            val mode     = NavBarSpectrumPrefs.getSpectrumStyle(controller.appContext)
            if (mode.isStrip()) controller.navView?.setStripLevel(revLevel)
            if (mode.isLeftSide() || mode.isRightSide()) controller.stripViews.also { sv ->
                if (sv.attached) {
                    if ((sv.leftStrip?.visibility) == View.VISIBLE) sv.leftStrip?.setStripLevel(revLevel)
                    if ((sv.rightStrip?.visibility) == View.VISIBLE) sv.rightStrip?.setStripLevel(revLevel)
                }
            }
        }
    }
}
