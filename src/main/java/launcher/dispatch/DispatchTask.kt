/*
 * Runs one of several actions chosen by `kind`, reading `target`, `argument` and `extra` as
 * different types in each branch. Kind 5 reacts to a foreground-app change reported by the
 * accessibility service. It filters the package, records it in `DeviceFeatureFlags`, debounces or
 * starts the navigation-bar probe, and finally checks whether the landscape redirect must run
 * again. Kind 6 shows the main content once it is ready and removes the pre-draw listener that was
 * waiting for it. Any other kind matches no branch and does nothing.
 */
package launcher.dispatch

import androidx.constraintlayout.widget.ConstraintLayout
import app.boot.Analytics
import app.boot.BootReadyTask
import app.boot.ForceLandscape
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.launcher.nav.DeviceFeatureFlags
import app.launcher.nav.NavBarProbe
import android.view.ViewTreeObserver
import app.statusbar.StatusBarCover
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity

// Runnable whose action is selected by [kind]; the three values are cast per action.
class DispatchTask(
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Casts happen inside each branch, so a task built with the wrong kind for its values throws
     * `ClassCastException` when run.
     */
    override fun run() {
        when (kind) {
            5 -> {
                // A null package skips all tracking, but the redirect check at the end of this
                // branch still runs.
                val packageName = target as String?
                val service = argument as LauncherNavBarAccessibilityService
                val className = extra as String?

                // system packages, the voice assistant and the service's own package are ignored
                if (packageName != null && packageName != "android" && packageName != "com.android.systemui"
                    && packageName != "com.fenvevia.autovoice" && packageName != service.packageName
                    && !Analytics.isExcluded(packageName, className)
                ) {
                    // sync foreground state + debounce probe
                    val normalizedPkg = packageName.trim().ifEmpty { null }
                    // Trimming turns a blank name into null. Blank names and names in
                    // `systemPackages` are skipped, leaving `currentPackage` at its previous
                    // value.
                    if (normalizedPkg != null && !DeviceFeatureFlags.systemPackages.contains(normalizedPkg)) {
                        DeviceFeatureFlags.currentPackage = normalizedPkg
                        val ctx = service.applicationContext
                        // True for any recorded package other than the one compared here. The `?:
                        // false` only applies if `currentPackage` were null.
                        val isThirdParty = DeviceFeatureFlags.currentPackage?.let { it != "com.fenvevia.qiangu.launcher" } ?: false
                        if (isThirdParty) {
                            if (DeviceFeatureFlags.customNavMode) {
                                // custom nav mode
                                if (DeviceFeatureFlags.shouldTrack(ctx)) {
                                    // The context is stored on `DeviceFeatureFlags` before the
                                    // delayed probe is scheduled.
                                    DeviceFeatureFlags.context = ctx
                                    val h = DeviceFeatureFlags.handler
                                    // Removing before posting debounces the probe. Events at 0, 50
                                    // and 100 ms each cancel the previous one, leaving a single
                                    // probe at 220 ms.
                                    h.removeCallbacks(DeviceFeatureFlags.pendingProbe)
                                    h.postDelayed(DeviceFeatureFlags.pendingProbe, 120L)
                                }
                            } else {
                                // original nav mode
                                if (!DeviceFeatureFlags.probing) {
                                    // A new probe starts only in landscape and when `canProbeNav`
                                    // allows it. If a probe is already running, the hide is
                                    // applied at once instead.
                                    val isLandscapeNow = LauncherSystemBars.isLandscape(ctx)
                                    if (isLandscapeNow && DeviceFeatureFlags.canProbeNav(ctx)) {
                                        // landscape + third-party foreground + not probing → start the nav probe again
                                        LauncherHelper.setNavPanelExpanded(true)
                                        val h = NavBarProbe.probeHandler
                                        NavBarProbe.lastCustomNav = true
                                        NavBarProbe.resetFlags()
                                        NavBarProbe.resetViews()
                                        // Any pending recheck is cancelled and forgotten before
                                        // `startProbe`, so one left from an earlier probe cannot
                                        // fire during the new one.
                                        NavBarProbe.pendingRecheck?.let { h.removeCallbacks(it) }
                                        NavBarProbe.pendingRecheck = null
                                        NavBarProbe.startProbe()
                                        // The last package and class are cleared after the probe
                                        // starts.
                                        NavBarProbe.lastPackage = null
                                        NavBarProbe.lastClassName = null
                                        StatusBarCover.markCoreReady(ctx)
                                    }
                                } else {
                                    // probing in progress → apply hide immediately
                                    DeviceFeatureFlags.applyNavHide(ctx)
                                }
                            }
                        } else {
                            // launcher itself in the foreground
                            if (!DeviceFeatureFlags.probing && DeviceFeatureFlags.customNavMode) {
                                // custom mode → probe again
                                DeviceFeatureFlags.probeNow(ctx)
                            } else {
                                // otherwise schedule the pending probe
                                DeviceFeatureFlags.context = ctx
                                // Same 120 ms debounce as in custom mode.
                                val h = DeviceFeatureFlags.handler
                                h.removeCallbacks(DeviceFeatureFlags.pendingProbe)
                                h.postDelayed(DeviceFeatureFlags.pendingProbe, 120L)
                            }
                        }
                    }
                }
                // check if need to re-trigger ForceLandscape redirect
                val systemBarsAct = service
                // Checked on every kind-5 event, including ones whose package was filtered out
                // above.
                if (ForceLandscape.isRedirectNeeded(systemBarsAct)) {
                    val ctx = service.applicationContext
                    // The redirect task is posted to the `ForceLandscape` handler rather than run
                    // inline.
                    ForceLandscape.handler.post(BootReadyTask(ctx, 8))
                }
            }
            6 -> {
                val activity = target as MainActivity
                val root = argument as ConstraintLayout
                val preDraw = extra as ViewTreeObserver.OnPreDrawListener
                // If the content is not ready or is already shown, nothing happens and the
                // listener stays registered for the next pre-draw.
                if (activity.isContentReady() && !activity.contentShown) {
                    root.viewTreeObserver.apply {
                        // A `ViewTreeObserver` that is no longer alive throws on listener removal.
                        // Any other error is swallowed so `showContent` still runs.
                        if (isAlive) {
                            try {
                                removeOnPreDrawListener(preDraw)
                            } catch (t: Throwable) { }
                        }
                    }
                    activity.showContent()
                }
            }
            // Kinds 0-4, 7 and the fallback re-created media3 loader and analytics internals;
            // they stay out of the build (see README).
        }
    }
}
