/*
 * Runs one of many delayed UI and service actions, chosen by opcode. delayedPost is cast per
 * opcode to the object being acted on, and token carries an int. For most opcodes the token is a
 * generation or sequence captured when the task was posted. run compares it with the owner's
 * current counter and does nothing when they differ, so a post superseded by a newer request or a
 * release becomes a no-op. For opcodes 10, 17 and 18 the token is a height, progress value or
 * scroll offset instead, and for 16 it is turned into the callback's argument. A delayedPost of
 * the wrong type for the opcode throws ClassCastException.
 */
package app.tasks.ui

import app.util.LauncherUtils
import android.accessibilityservice.AccessibilityService
import android.media.ToneGenerator
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import app.boot.LauncherSystemBars
import app.boot.NavBarOverlay
import app.boot.NavCardController
import app.cynetor.CyneTorPanel
import app.cynetor.CyneTorSound
import app.launcher.task.DockCardController
import app.launcher.ui.DialogHelper
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.HubSection
import app.launcher.ui.MusicCoverController
import app.launcher.ui.ToastHelper
import app.launcher.ui.VideoWallPlayer
import app.launcher.ui.WallpaperFiles
import app.launcher.ui.WallpaperListTask
import app.localmusic.MusicPlayer
import app.velnovik.NavBarSpectrumController
import app.settings.PanelController
import app.statusbar.StatusBarCover2
import app.steeringwheel.SwcVoiceAcPanel
import app.trafficlight.DeviceInfo
import app.trafficlight.TrafficLightManager
import app.update.HeightCallback
import app.update.OverlayManager
import app.update.ProgressHandle
import com.fenvevia.qiangu.launcher.R

/**
 * [Runnable] that runs one of several posted tasks, chosen by [opcode], with an int [token].
 */
class AppListAdapter(@JvmField val token: Int, @JvmField val delayedPost: Any, @JvmField val opcode: Int) : Runnable {

    /**
     * Same as the primary constructor with the first two arguments swapped, so callers can pass
     * the target first.
     */
    constructor(delayedPost: Any, token: Int, opcode: Int) : this(token, delayedPost, opcode)

    override fun run() {
        when (opcode) {
            0 -> {
                (delayedPost as BindRetryRunnable).retry(token)
            }

            1 -> {
                val controller = delayedPost as DockCardController
                // Only the request that set loadToken clears isLoading, while the failure toast is
                // shown for any token as long as the host UI is active.
                if (token == controller.loadToken) {
                    controller.isLoading = false
                }
                val host = controller.host
                if (host.isUiActive()) {
                    ToastHelper.showResource(host, false, R.string.mode_switch_fail)
                }
            }

            2 -> {
                val panel = delayedPost as CyneTorPanel
                // Here the token gates both the flag reset and the failure toast, so a stale post
                // shows nothing.
                if (token == panel.requestId) {
                    panel.loadingFiles = false
                    val host = panel.host
                    if (host.isUiActive()) {
                        ToastHelper.showResource(host, false, R.string.mode_switch_fail)
                    }
                }
            }

            3 -> {
                val tone = delayedPost as ToneGenerator
                // The tone plays only if the generation is unchanged and this same ToneGenerator
                // is still the current beep. The second argument is the duration in milliseconds,
                // and any Throwable from startTone is swallowed.
                if (token == CyneTorSound.generation && CyneTorSound.beepTone === tone) {
                    try {
                        tone.startTone(93, 420)
                    } catch (t: Throwable) {
                        // ignore
                    }
                }
            }

            // Kind 4 re-created Material's side-sheet settling (library internals); nothing
            // constructs it and it stays out of the build (see README).

            5 -> {
                val player = delayedPost as MusicPlayer
                // A released player or a newer generation ignores this post. Otherwise the
                // pending-pause flag is cleared, and if playback has stopped the callback reports
                // the not-playing state.
                if (!player.released && token == player.generation) {
                    player.pausePending = false
                    if (!player.isPlaying) {
                        player.callback.onPlaybackState(false)
                    }
                }
            }

            6 -> {
                val controller = delayedPost as MusicCoverController
                if (token == controller.marqueeToken) {
                    // marqueeOn is set false in each case where the title is not selected: host
                    // inactive or in the background, or the controller stopped or suspended.
                    val canShow = controller.host.isUiActive() && controller.host.isForeground()
                    if (canShow) {
                        if (!controller.running || controller.isSuspended()) {
                            controller.marqueeOn = false
                            return
                        }
                        // Selecting the TextView is what lets an ellipsized marquee title start
                        // scrolling.
                        controller.host.views().marqueeTitle.isSelected = true
                    } else {
                        controller.marqueeOn = false
                    }
                }
            }

            7 -> {
                val player = delayedPost as VideoWallPlayer
                // The ready check runs only for the prepare generation this post was made for.
                if (token == player.prepareGeneration) {
                    player.checkReadyAndStart()
                }
            }

            8 -> {
                val controller = delayedPost as DynamicWallpaperController
                val activity = controller.activity
                // resetCache and both listings run inside runCatching, so any failure yields an
                // empty list. Photos come before videos in the result, and the token travels with
                // the list to the UI handler.
                val files = runCatching {
                    controller.resetCache()
                    WallpaperFiles.listPhotos(activity) + WallpaperFiles.listVideos(activity)
                }.getOrDefault(emptyList())
                activity.uiHandler.post(WallpaperListTask(controller, token, files))
            }

            9 -> {
                // The toast text is hidden only if no newer toast has taken over toastToken.
                if (token == DialogHelper.toastToken) {
                    (delayedPost as TextView).visibility = View.GONE
                }
            }

            10 -> {
                val content = delayedPost as View
                val parent = content.parent as? View
                val parentWidth = parent?.width ?: 0
                var pivotX = 0f
                // pivotX uses the view's width, then the parent's width, and stays unchanged when
                // both are 0; pivotY falls back to token as the height. For example, width 0,
                // parent width 800, height 0 and token 120 give pivotX 400 and pivotY 60.
                if (content.width > 0) {
                    pivotX = content.width / 2f
                } else if (parentWidth > 0) {
                    pivotX = parentWidth / 2f
                }
                if (pivotX > 0f) {
                    content.pivotX = pivotX
                }
                val height = content.height
                val pivotHeight = if (height > 0) height else token
                content.pivotY = pivotHeight / 2f
            }

            11 -> {
                val spectrum = delayedPost as NavBarSpectrumController
                if (token == spectrum.generation) {
                    // pendingHide is cleared only for the current generation. The strip is torn
                    // down only when the controller is not destroyed, not stopped, not vehicle
                    // media and not active, and scheduleShow runs last, after hideAndStop.
                    spectrum.pendingHide = null
                    if (!spectrum.destroyed && !spectrum.stopped && !spectrum.isVehicleMedia && !spectrum.isActive()) {
                        spectrum.releaseCapture()
                        spectrum.clearStrips()
                        spectrum.hideAndStop()
                        spectrum.scheduleShow()
                    }
                }
            }

            12 -> {
                val initialNav = delayedPost as HubSection
                // pendingTask is cleared for any token, even a stale one. Navigation to the
                // initial section happens only for the current sequence, while the panel is
                // visible and not hiding.
                PanelController.pendingTask = null
                if (token == PanelController.sequence) {
                    val state = PanelController.panelState
                    if (state.visible && !state.hiding) {
                        PanelController.navigateNow(initialNav, token)
                    }
                }
            }

            13 -> {
                val cover = delayedPost as StatusBarCover2
                if (token == cover.marqueeToken) {
                    // A missing musicText ends the marquee and leaves run early; otherwise the
                    // text scrolls only when both it and the cover view are visible.
                    val musicText = cover.musicText ?: run {
                        cover.marqueeActive = false
                        return
                    }
                    val textVisible = musicText.visibility == View.VISIBLE
                    val coverVisible = cover.coverView?.visibility == View.VISIBLE
                    if (textVisible && coverVisible) {
                        musicText.isSelected = true
                    } else {
                        cover.marqueeActive = false
                    }
                }
            }

            14 -> {
                val service = delayedPost as AccessibilityService
                // With an existing overlay, it is marked attached, refreshed and its auto-hide
                // rescheduled without calling show. With no overlay, show is tried under the
                // adjusting flag, so an overlapping post skips instead of showing twice.
                if (token == SwcVoiceAcPanel.generation) {
                    if (SwcVoiceAcPanel.overlayView != null) {
                        SwcVoiceAcPanel.attached = true
                        SwcVoiceAcPanel.refresh(service.applicationContext)
                        SwcVoiceAcPanel.scheduleAutoHide()
                        Log.i("SwcVoiceAcPanel", "show keep ac=${SwcVoiceAcPanel.acActive}")
                    } else if (!SwcVoiceAcPanel.adjusting) {
                        SwcVoiceAcPanel.adjusting = true
                        runCatching {
                            SwcVoiceAcPanel.show(service)
                            // The token and overlayView are checked again after show, and only an
                            // overlay that now exists is marked attached and refreshed.
                            if (token == SwcVoiceAcPanel.generation && SwcVoiceAcPanel.overlayView != null) {
                                SwcVoiceAcPanel.attached = true
                                SwcVoiceAcPanel.refresh(service.applicationContext)
                                SwcVoiceAcPanel.scheduleAutoHide()
                                Log.i("SwcVoiceAcPanel", "show ac=${SwcVoiceAcPanel.acActive}")
                            }
                        }.also { outcome ->
                            val throwable = outcome.exceptionOrNull()
                            if (throwable != null) {
                                LauncherUtils.logConcat("show failed: ", throwable.message.toString(), "", "SwcVoiceAcPanel")
                            }
                        }
                        // The flag is reset after runCatching, so a failing show still releases
                        // it.
                        SwcVoiceAcPanel.adjusting = false
                    }
                }
            }

            15 -> {
                val info = delayedPost as DeviceInfo
                // A stale result is dropped; a current one is stored as lastResult before the
                // listeners are notified in list order.
                if (token == TrafficLightManager.generation) {
                    TrafficLightManager.lastResult = info
                    for (listener in TrafficLightManager.listeners) {
                        listener.onInfo(info)
                    }
                }
            }

            16 -> {
                // The script first sets body and root min-height to 0 and height to auto. It then
                // returns the ceiling of the lowest child bottom plus 2, or the larger of
                // scrollHeight and offsetHeight (at least 1) when there are no children, and 0
                // without a body. Child bottoms of 120.3 and 480.6 give 483. The callback receives
                // token + 1.
                val webView = delayedPost as WebView
                // Measures the content height of the page
                webView.evaluateJavascript(
                    "(function(){\n  var b=document.body, h=document.documentElement;\n  if(!b) return 0;\n  b.style.minHeight='0';\n  b.style.height='auto';\n  h.style.minHeight='0';\n  h.style.height='auto';\n  var bottom=0;\n  var nodes=b.children;\n  if(nodes && nodes.length){\n    for(var i=0;i<nodes.length;i++){\n      var r=nodes[i].getBoundingClientRect();\n      if(r.bottom>bottom) bottom=r.bottom;\n    }\n    return Math.ceil(bottom+2);\n  }\n  return Math.ceil(Math.max(b.scrollHeight||0, b.offsetHeight||0, 1));\n})();",
                    HeightCallback(webView, null, token + 1),
                )
            }

            17 -> {
                OverlayManager.updateProgress(delayedPost as ProgressHandle, token)
            }

            // token is the vertical scroll offset, and the horizontal offset is always 0.
            18 -> {
                (delayedPost as ScrollView).scrollTo(0, token)
            }

            // Kind 19 re-created the media3 audio-focus handling; it stays out of the build
            // (see README).

            20 -> {
                val overlay = delayedPost as NavBarOverlay
                if (token == overlay.attachGeneration) {
                    val context = overlay.context
                    // Work happens only while the OEM navigation bar is disabled and the overlay
                    // is shown with a root view; otherwise even a current token does nothing.
                    if (LauncherSystemBars.isOemNavBarDisabled(context) && overlay.isOverlayShown() && overlay.rootView != null) {
                        overlay.featureEnabled = true
                        overlay.syncCoreBarVisibility()
                        overlay.updateExtraRowState()
                        val navBarController = overlay.navBarController
                        if (navBarController != null) {
                            navBarController.onConnectionChanged()
                        }
                        // The nav-bar engine is stopped only after the overlay's rows and its
                        // controller have been synced.
                        LauncherSystemBars.stopNavBarEngine(context)
                        overlay.ensureSpectrumController()
                        overlay.updateSpectrumState()
                        val rootView = overlay.rootView
                        val rootVisible = rootView != null && rootView.visibility == View.VISIBLE
                        // A visible root that is not hidden and has no pending show restarts and
                        // refreshes the spectrum; in every other case the spectrum is disabled.
                        // The status text is updated either way.
                        if (rootVisible && !overlay.hidden && !overlay.pendingShow) {
                            val spectrum = overlay.spectrumController
                            if (spectrum != null && !spectrum.destroyed) {
                                spectrum.stopped = false
                                spectrum.refresh()
                            }
                            overlay.updateStatusText()
                        } else {
                            val spectrum = overlay.spectrumController
                            if (spectrum != null) {
                                spectrum.disable()
                            }
                            overlay.updateStatusText()
                        }
                    }
                }
            }

            else -> {
                val card = delayedPost as NavCardController
                // The card title marquee starts only for the current token and when canMarquee
                // allows it; otherwise marqueeActive is cleared.
                if (token == card.marqueeToken) {
                    if (!card.canMarquee()) {
                        card.marqueeActive = false
                    } else {
                        card.titleView.isSelected = true
                    }
                }
            }
        }
    }
}
