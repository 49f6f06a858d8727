/*
 * Performs one of several deferred desktop refresh jobs, chosen by kind, against the owner's
 * activity. Most jobs do nothing unless the activity is both alive and in the foreground. Kinds 3
 * and 4 need it alive only. Kind 1 is the full pass: it lays out the desktop, recomputes the dock
 * margin, resets the clock, and refreshes dock cards, lyrics, panels, overlays, navigation and
 * orientation.
 */
package app.launcher.ui

import app.boot.AppListOverlay
import app.boot.DockFlipHelper
import app.boot.ForceLandscape
import app.boot.GearboxStateStore
import app.boot.LauncherSystemBars
import app.launcher.ServiceController
import app.launcher.nav.NavigationHelper
import app.launcher.task.LauncherTask2
import app.lyrics.LyricController
import app.settings.PanelController
import app.statusbar.StatusBarCover

class DesktopRefreshTask(
    private val owner: DesktopAppearanceController,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = owner.activity
                if (activity.isAlive() && activity.isForeground()) {
                    DockFlipHelper.handleMainInject()
                }
            }
            1 -> {
                val activity = owner.activity
                if (activity.isAlive() && activity.isForeground()) {
                    owner.layoutDesktop()
                    // The stored target is reset to Int.MIN_VALUE just before the margin update
                    // runs, so this assignment must stay ahead of that call.
                    owner.bottomDockMarginTarget = Int.MIN_VALUE
                    owner.updateBottomDockMargin()
                    val clock = owner.clockProvider()
                    // The cache is cleared before refreshLayout, so these two calls must keep this
                    // order.
                    clock.resetCache()
                    clock.refreshLayout()
                    // A clock that has slid aside keeps its shift only when the preference reads
                    // false. A missing key counts as true. In every other case the slide flag is
                    // cleared and the views are reset.
                    if (clock.slidAside && !clock.host.prefs.getBoolean("desktop_clock_align_right", true)) {
                        clock.scheduleLayoutShift(false)
                    } else {
                        clock.slidAside = false
                        clock.resetClockViews(false)
                    }
                    DockCardsController.refresh(owner.dockCardsProvider())
                    // Lyrics work is posted to the lyric handler only while the controller's
                    // active flag is set.
                    if (LyricController.active.get()) {
                        LyricController.handler.post(LauncherTask2(27))
                    }
                    DeskPanelController.refreshState(activity.deskPanel, hideStatusBar = false, t = 3)
                    PanelController.showIfReady(activity)
                    AppListOverlay.refreshIfVisible(activity)
                    ServiceController.refresh(activity)
                    NavigationHelper.refreshIfReady(activity)
                    ForceLandscape.refreshOrientation(activity)
                }
            }
            2 -> {
                val activity = owner.activity
                if (activity.isAlive() && activity.isForeground()) {
                    GearboxStateStore.applyToRow(activity.binding.cardRow)
                }
            }
            3 -> {
                // The owner's pending reference is cleared before the alive check, so it is
                // dropped even when nothing else runs.
                owner.pendingDecorRunnable = null
                val activity = owner.activity
                if (activity.isAlive()) {
                    DockFlipHelper.handleMainInject()
                    StatusBarCover.scheduleRebuild(activity)
                }
            }
            4 -> {
                if (owner.activity.isAlive()) {
                    owner.updateBottomDockMargin()
                }
            }
            else -> {
                val activity = owner.activity
                if (activity.isAlive() && activity.isForeground()) {
                    // The dock margin is skipped while system bars are hidden, but the inject call
                    // runs either way. This branch handles kind 5 and any other unlisted kind.
                    if (!LauncherSystemBars.isHidden(activity)) {
                        owner.updateBottomDockMargin()
                    }
                    DockFlipHelper.handleMainInject()
                }
            }
        }
    }
}
