/*
 * Runs one delayed re-check of the custom nav bar, with the path chosen by kind: 0 confirms a
 * pending show, 1 confirms a pending hide, and any other value hides the status bar cover. Both
 * confirm paths scan the current windows through NavBarProbe. They then either restore the custom
 * nav through probeCustomNav or keep it hidden through applyCustomNavHide. A scan that returns
 * null leaves everything as it is.
 */
package app.launcher.nav

import android.accessibilityservice.AccessibilityService
import app.boot.LauncherSystemBars
import app.statusbar.StatusBarCover

class DelayedNavTask(
    val service: AccessibilityService,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Clears the show slot first, so cancelPendingShow finds nothing stale to remove
                // after this has run.
                NavBarProbe.pendingShowTask = null
                if (DisclaimerCallback.onDesktop) {
                    NavBarProbe.probeCustomNav(service, "desktopDuringConfirm", immediate = false)
                } else {
                    NavBarProbe.scanWindows(service)?.let { evidence ->
                        when {
                            // A system nav bar window is back: any queued hide is dropped, the
                            // state is latched, the custom nav is restored at once, and
                            // NavBarController reacts to the change.
                            evidence.oemNav -> {
                                NavBarProbe.cancelPendingHide()
                                NavBarProbe.navHideLatched = true
                                NavBarProbe.overrideVisible = true
                                NavBarProbe.probeCustomNav(service, "systemNavReappeared", immediate = true)
                                NavBarController.onWindowChanged(service)
                            }
                            // A fullscreen app still covers the nav area, so any queued hide is
                            // replaced by a fresh kind-1 check 220 ms later. It is kept in
                            // pendingHideTask so that it can be cancelled.
                            evidence.appCoveringNav -> {
                                NavBarProbe.cancelPendingHide()
                                val task = DelayedNavTask(service, 1)
                                NavBarProbe.pendingHideTask = task
                                NavBarProbe.probeHandler.postDelayed(task, 220L)
                            }
                            // With no system bar, no covering app and the launcher not in front,
                            // the custom nav stays hidden.
                            !evidence.oemNav && !NavBarProbe.isLauncherForeground(service) && !DisclaimerCallback.onDesktop -> {
                                NavBarProbe.applyCustomNavHide(service, "notCoveringStayHidden", shouldHide = true)
                            }
                            else -> NavBarProbe.probeCustomNav(service, "exitingFullscreenDuringConfirm", immediate = false)
                        }
                    }
                }
            }
            1 -> {
                NavBarProbe.pendingHideTask = null
                // Nothing happens on this path when the nav bar setting is off.
                if (LauncherSystemBars.isNavBarEnabled(service)) {
                    if (DisclaimerCallback.onDesktop) {
                        NavBarProbe.probeCustomNav(service, "desktopBeforeHide", immediate = false)
                    } else {
                        NavBarProbe.scanWindows(service)?.let { evidence ->
                            when {
                                evidence.oemNav -> {
                                    NavBarProbe.navHideLatched = true
                                    NavBarProbe.overrideVisible = true
                                    NavBarProbe.probeCustomNav(service, "systemNavBackBeforeHide", immediate = true)
                                    NavBarController.onWindowChanged(service)
                                }
                                // Branch order matters: a returned system bar wins over the
                                // launcher being in front, and the hide is confirmed only when a
                                // covering app is still seen.
                                NavBarProbe.isLauncherForeground(service) -> {
                                    NavBarProbe.probeCustomNav(service, "launcherForeground", immediate = false)
                                }
                                !evidence.appCoveringNav -> {
                                    if (!evidence.oemNav && !DisclaimerCallback.onDesktop) {
                                        NavBarProbe.applyCustomNavHide(service, "notCoveringStayHidden", shouldHide = true)
                                    } else {
                                        NavBarProbe.probeCustomNav(service, "notCoveringSkipHide", immediate = false)
                                    }
                                }
                                else -> NavBarProbe.applyCustomNavHide(service, "systemNavGoneConfirmed", shouldHide = true)
                            }
                        }
                    }
                }
            }
            else -> StatusBarCover.setVisible(service, false)
        }
    }
}
