/*
 * Bundles twelve small deferred actions into one zero-argument function object. The kind given at
 * construction picks which branch of invoke runs, and target is cast to the type that branch
 * expects, so the caller must pair kind and target or the cast throws ClassCastException. Each
 * branch either changes its target's state directly or hands the work to a handler, an executor or
 * a view post. invoke returns Unit in every case. Kind 10 does nothing, and any kind outside 0 to
 * 10 goes to the StatusBarCover2 branch.
 */
package app.launcher.task

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import app.boot.GearboxStateStore
import app.dock.DockAlignment
import app.launcher.tasks.LauncherTaskRunner
import app.launcher.ui.AppListAdapter2
import app.launcher.ui.BackgroundExecutors
import app.launcher.ui.DesktopAppearanceController
import app.launcher.ui.JourneyCardController
import app.launcher.ui.LocalAdbAuthorizer
import app.launcher.ui.MusicCoverController
import app.launcher.ui.PanelDelayedRunnable
import app.launcher.ui.ShortcutBarController
import app.localmusic.LauncherTask2
import app.localmusic.LocalMusicUtils
import app.localmusic.MusicCategory
import app.localmusic.PlaybackHolder
import app.lyrics.LyricOverlay
import app.pip.PipWindowController
import app.settings.LocalAdbHelper
import app.statusbar.StatusBarCover2
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderGridLayout
import kotlin.jvm.internal.Lambda

/**
 * kind and target are fixed at construction, so each call to invoke on the same instance runs the
 * same branch again.
 */
class DockActionTask(val kind: Int, val target: Any) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any {
        when (this.kind) {
            0 -> {
                val cardController = this.target as DockCardController
                // When the file browser setting is off, the host's pending request flag is cleared
                // and nothing is shown, so a later tryAutoShow will not open the card either.
                if (!cardController.host.launcherSettings.isFileBrowserEnabled()) {
                    cardController.resetHostFlag()
                } else {
                    // settingsRoot is a provider that may return null; a null view and a card that
                    // isCardVisible rejects both just clear the pending flag.
                    val view = cardController.settingsRoot.invoke()
                    if (view != null && cardController.isCardVisible(view)) {
                        // showCard checks isCardVisible again itself, so the check here only picks
                        // between showing and clearing the flag.
                        cardController.showCard(view)
                    } else {
                        cardController.resetHostFlag()
                    }
                }
                return Unit
            }
            1 -> {
                val activity = this.target as LocalMusicActivity
                // Nothing runs unless the activity is not finishing, not destroyed and at least
                // STARTED, because the branch binds playback and redraws views.
                if (!activity.isFinishing && !activity.isDestroyed &&
                    activity.lifecycle.currentState >= Lifecycle.State.STARTED
                ) {
                    if (!LocalMusicUtils.isPlaybackActive()) {
                        // Resume is only tried while playback is inactive; the 8 is passed through
                        // unchanged to resumeWithRetry.
                        PlaybackHolder.resumeWithRetry(activity, 8)
                    }
                    if (!activity.isPlaybackBound) {
                        // Binds only once; later runs skip this while isPlaybackBound stays true.
                        activity.bindPlayback()
                    }
                    // pendingState is emptied before rendering, so what gets drawn is the current
                    // PlaybackHolder.state.
                    activity.pendingState = emptyList()
                    activity.renderPlaybackState(PlaybackHolder.state)
                    // Only a visible library outside search mode is touched, and among its
                    // categories only RECENT and LIKED get listKey emptied and the list reloaded.
                    if (activity.isLibraryVisible() && !activity.isSearchMode) {
                        val category = activity.category
                        if (category === MusicCategory.RECENT || category === MusicCategory.LIKED) {
                            activity.listKey = ""
                            activity.reloadList()
                        }
                    }
                }
                return Unit
            }
            2 -> {
                val overlay = this.target as LyricOverlay
                val fade = overlay.fadeController
                // pending is cleared before flush, so running this again without new pending work
                // does nothing.
                if (fade.pending) {
                    fade.pending = false
                    fade.flush()
                }
                return Unit
            }
            3 -> {
                (this.target as AppListAdapter2).listHost.refresh()
                return Unit
            }
            4 -> {
                // elapsedRealtime is monotonic, so changing the wall clock cannot break the
                // throttle.
                val now = SystemClock.elapsedRealtime()
                val controller = this.target as MusicCoverController
                // Throttle to one refresh per 600 ms
                if (now - controller.lastTime < 600L) {
                    // Example: with lastTime 1000 and now 1500, 500 < 600 and nothing is posted;
                    // at now 1600 the difference is exactly 600, so the refresh is posted.
                    return Unit
                }
                // lastTime moves only when a refresh is accepted, so the 600 ms window counts from
                // the last refresh that was posted, not from the last call.
                controller.lastTime = now
                // The actual refresh runs later on the main handler as PanelDelayedRunnable kind
                // 3.
                controller.host.mainHandler.post(PanelDelayedRunnable(controller, 3))
                return Unit
            }
            5 -> {
                val controller = this.target as DesktopAppearanceController
                if (controller.activity.isDesktopShown()) {
                    val activity = controller.activity
                    if (activity.isBindingReady()) {
                        controller.resetCardRowMargins()
                        (controller.shortcutBarProvider.invoke() as ShortcutBarController).invalidate()
                        // Reads the dock card alignment from launcher_prefs. A missing key or any
                        // value other than exactly center or right gives LEFT, so "CENTER" in
                        // capitals also gives LEFT.
                        val alignment = when (
                            activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                                .getString("desktop_dock_card_align", "left")
                        ) {
                            "center" -> DockAlignment.CENTER
                            "right" -> DockAlignment.RIGHT
                            else -> DockAlignment.LEFT
                        }
                        // Readiness is checked again before binding is dereferenced.
                        if (activity.isBindingReady()) {
                            val svDockCards = activity.binding.svDockCards
                            // Posting to svDockCards applies the alignment on a later turn of the
                            // main thread, after the margin reset and invalidate above.
                            svDockCards.post(LauncherTask2(controller, alignment, svDockCards, 5))
                        }
                    }
                }
                return Unit
            }
            6 -> {
                val executor = BackgroundExecutors.primaryExecutor
                val journeyCardController = this.target as JourneyCardController
                // The journey work runs as LauncherTaskRunner kind 13 on the primary background
                // executor; invoke returns without waiting for it.
                executor.execute(LauncherTaskRunner(13, journeyCardController))
                return Unit
            }
            7 -> {
                GearboxStateStore.restoreTileOrder(this.target as TopHubReorderGridLayout)
                return Unit
            }
            8 -> {
                // Authorization gets the host's application context rather than the host itself.
                val applicationContext = (this.target as LocalAdbAuthorizer).host.applicationContext
                LocalAdbHelper.authorize(applicationContext)
                return Unit
            }
            9 -> {
                val pipWindowController = this.target as PipWindowController
                // Each pane is optional: a null secondary pane is skipped, and centerTexture is
                // called on whichever panes exist.
                val pipSurfaceController = pipWindowController.secondaryPane
                pipSurfaceController?.centerTexture()
                val pipSurfaceController2 = pipWindowController.tertiaryPane
                if (pipSurfaceController2 == null) {
                    return Unit
                }
                pipSurfaceController2.centerTexture()
                return Unit
            }
            // Kind 10 was lifecycle's own SavedStateHandlesVM lookup (library internals), which the
            // project never constructs.
            10 -> return Unit
            else -> {
                (this.target as StatusBarCover2).rebuildCoverItems()
                return Unit
            }
        }
    }
}
