/*
 * Performs one of several background actions chosen by kind, using reason either as a package name
 * or as a tag appended to the reason strings it passes on. Kind 0 closes a package's windows and
 * kind 1 refreshes the instrument gear. Kinds 2 through 6 drive boot, accessibility and
 * navigation-bar recovery through BootCoordinator and NavBarBootCoordinator. Any other kind runs
 * the debug-channel retry. Several branches clear atomic flags on NavBarBootCoordinator before
 * deciding whether to reschedule.
 */
package app.pip

import android.content.Context
import app.boot.AccessibilityEnabler
import app.boot.BootCoordinator
import app.boot.LauncherHelper
import app.boot.NavBarBootCoordinator
import app.boot.PowerState
import app.boot.SystemBarPolicy
import app.boot.ThemeState
import app.statusbar.StatusBarCover
import app.thread.MainThread
import com.fenvevia.qiangu.launcher.gearbox.GearboxRepository
import com.fenvevia.qiangu.launcher.instrumentnav.GearChangeTask

/**
 * 后台动作，run() 按 [kind] 分发。
 */
class BackgroundTask(
    @JvmField val context: Context,
    @JvmField val reason: String,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Takes reason before context and delegates to the primary constructor.
     */
    constructor(reason: String, context: Context, kind: Int) : this(context, reason, kind)

    override fun run() {
        when (kind) {
            0 -> { // BG_CLOSE_PACKAGE
                // The trimmed name is used only for window matching and the first force-stop, and
                // an empty result skips both.
                val pkg = reason.trim()
                if (pkg.isNotEmpty()) {
                    val windows = NavBarController.panel
                    // 只保留正在显示该包的窗口
                    val matching = listOf(windows.primaryPane, windows.secondaryPane, windows.tertiaryPane)
                        .mapNotNull { window -> window?.takeIf { it.isCurrentPackage(pkg) } }
                    // Prefers the panel's content view context and falls back to the main activity
                    // only while it is neither finishing nor destroyed. With neither available,
                    // the first force-stop is skipped but matching windows are still reset.
                    val ctx = windows.contentView?.context
                        ?: LauncherHelper.mainActivityRef?.get().takeIf { it != null && !it.isFinishing && !it.isDestroyed }
                    if (ctx != null) {
                        PipLauncher.forceStopApp(ctx, pkg)
                    }
                    for (window in matching) {
                        window.reset()
                    }
                }
                // Runs whether or not the trimmed name was empty, using the untrimmed reason and
                // the task's own context, followed by a full controller reset.
                PipLauncher.forceStopApp(context, reason)
                NavBarController.reset()
            }

            1 -> { // BG_REFRESH_INSTRUMENT
                // The gear is read here on the background thread, and the GearChangeTask that
                // applies it is posted to the main thread handler.
                val gear = GearboxRepository.readCurrentGear(context)
                MainThread.handler.post(GearChangeTask(gear, context, reason))
            }

            2 -> { // BG_BOOT_RESUME
                // Resumes boot only while BootCoordinator is not marked initialised, so a release
                // arriving after boot does nothing.
                if (!BootCoordinator.inited.get()) {
                    BootCoordinator.resumeBoot(
                        context,
                        "exclusive-released:$reason",
                    )
                }
            }

            3 -> { // BG_INSTRUMENT_RESTART
                StatusBarCover.refresh(context)
                ThemeState.apply(context)
            }

            4 -> { // BG_PRIMARY_ACCESSIBILITY
                BootCoordinator.primaryAccessibilityService(context, "after-a11y:$reason")
            }

            5 -> { // BG_NAV_BAR_READY
                val activity =
                    LauncherHelper.mainActivityRef?.get().takeIf { it != null && !it.isFinishing && !it.isDestroyed }
                // The activity is notified only if it is alive, while the nav bar sync and system
                // bar policy run regardless.
                activity?.onNavBarEvent(
                    "overlay-up:$reason",
                )
                NavBarBootCoordinator.syncNavBarState(context)
                SystemBarPolicy.applyPolicyForApp(context)
            }

            6 -> { // BG_POST_FORCE_SOFT
                // The scheduled flag is cleared first, then one of three outcomes follows. If the
                // overlay is up, accessibility is reported ready. If there is no adb channel, the
                // claim is cleared and recovery is scheduled. Otherwise the soft restart is
                // rescheduled as busy.
                NavBarBootCoordinator.softRestartScheduled.set(false)
                if (NavBarBootCoordinator.isNavBarOverlayUp(context)) {
                    BootCoordinator.onAccessibilityReady(context, "post-force-soft-ok")
                } else if (!AccessibilityEnabler.adbReady.get()) {
                    NavBarBootCoordinator.a11yClaimedThisBoot.set(false)
                    NavBarBootCoordinator.scheduleRecover(context, "post_force_soft", "PostForceSoftRetry", false)
                } else {
                    NavBarBootCoordinator.scheduleSoftRestart(context, "busy:$reason")
                }
            }

            else -> { // BG_DEBUG_RETRY
                // Default for any kind outside 0 to 6. It clears the pending runnable and the
                // scheduled flag before any early return, so both are cleared even when the device
                // is sleeping and nothing else runs.
                NavBarBootCoordinator.pendingRunnable = null
                NavBarBootCoordinator.adbDebugScheduled.set(false)
                if (NavBarBootCoordinator.powerState == PowerState.SLEEPING) return
                val alive = NavBarBootCoordinator.isNavBarOverlayUp(context)
                if (alive) {
                    BootCoordinator.onAccessibilityReady(context, "adb-fail-retry-ok")
                    return
                }
                // If adb is ready or an accessibility enable is in flight, the retry is
                // rescheduled as busy without incrementing the retry count.
                if (AccessibilityEnabler.adbReady.get() ||
                    NavBarBootCoordinator.a11yEnableInFlight.get()
                ) {
                    NavBarBootCoordinator.scheduleDebugChannelRetry(context, "busy:$reason")
                    return
                }
                // Only this path increments the retry count, after which it drops the
                // accessibility claim and schedules recovery.
                NavBarBootCoordinator.debugRetryCount.incrementAndGet()
                NavBarBootCoordinator.a11yClaimedThisBoot.set(false)
                NavBarBootCoordinator.scheduleRecover(
                    context,
                    "adb_fail_retry",
                    "AdbFailRetry",
                    false,
                )
            }
        }
    }
}
