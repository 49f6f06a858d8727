/*
 * Dispatches single-argument callbacks by caseIndex, where each branch casts target, extra and
 * payload to the types that branch expects and then acts on p1. The branches cover these jobs: the
 * membership trial prompt, cover-art results for the local music service, wallpaper file lists,
 * the lyric cache choice, payment type choice, seat heat and vent toggles, split-pane sizing, and
 * door-rule catch-up. The three captured fields mean something different in each branch, so a new
 * case must use the same casts as the code that builds it. Every branch returns Unit.
 */
package app.apps

import app.cynetor.CyneTorMonitor
import app.launcher.nav.SeatBarController
import app.launcher.ui.ActionClickListener2
import app.launcher.ui.AppDialog
import app.fileimport.DismissListener
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.LocalMusicNotifier
import app.lyrics.LyricCacheOption
import app.launcher.ui.MessageLevel
import app.launcher.ui.PopupController
import app.launcher.ui.ToastHelper
import app.localmusic.CoverResult
import app.localmusic.LocalMusicTrack
import app.music.CoverArtCache
import app.pip.PipWindowController
import app.pip.SplitPaneLayout
import app.boot.LanguageManager
import app.boot.LauncherSystemBars
import app.savedstate.HostActivity
import app.solvivia.DoorEdge
import app.solvivia.DoorLiveState
import app.solvivia.SolviViaEngine

import android.content.Context
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatVentSide

import java.io.File

import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlin.math.min

class ActionDispatcher1(
    @JvmField val target: Any?,
    @JvmField val extra: Any?,
    @JvmField val payload: Any?,
    @JvmField val caseIndex: Int,
) : Lambda<Any>(1), (Any?) -> Any {

    override fun invoke(p1: Any?): Any {
        when (caseIndex) {
        0 -> {
        val shouldPrompt = p1 as Boolean
        val activity = target as HostActivity
        val host = activity as MainActivity
        // A finishing or destroyed activity gets no system bar setup and no dialog; the callback
        // then does nothing.
        if (host.isFinishing || host.isDestroyed) return Unit
        LauncherSystemBars.prepare(activity)
        if (shouldPrompt) {
            // A null payload becomes a no-op callback, so the trial dialog always gets a function.
            MembershipPrompter.showTrialDialog(activity, payload as (() -> Unit)? ?: {})
        }
        return Unit
    }
        1 -> {
        val result = p1 as CoverResult
        val service = target as LocalMusicPlaybackService
        // Service was replaced or released while the cover was loading
        if (LocalMusicPlaybackService.instance !== service || service.mediaSession == null) {
            if (service.pendingArtworkKey == extra as String?) {
                service.pendingArtworkKey = ""
            }
            return Unit
        }
        // The result is for a track that is no longer current, so it is dropped without touching
        // any state.
        if (result.trackKey != service.artworkKey) {
            return Unit
        }
        val bitmap = result.bitmap
        if (bitmap != null) {
            // A loaded bitmap becomes the artwork, and lastArtworkRequestKey is cleared so a later
            // miss is not treated as a repeat request.
            service.artworkBitmap = bitmap
            service.lastArtworkRequestKey = ""
            if (service.pendingArtworkKey == extra as String?) {
                service.pendingArtworkKey = ""
            }
            service.onArtworkLoaded(result.bitmap, (extra as String?).orEmpty())
            return Unit
        }
        // No bitmap came back, but artwork is already shown, so it is kept rather than replaced
        // with nothing.
        if (service.artworkBitmap != null) {
            if (service.pendingArtworkKey == extra as String?) {
                service.pendingArtworkKey = ""
            }
            return Unit
        }
        val track = payload as LocalMusicTrack
        val hasTitle = CoverArtCache.hasTitle(track.title, track.artist)
        // Looks for other callbacks still waiting on the same title and artist key. It only does
        // so when CoverArtCache reports a title, and reads the map under its own lock.
        var hasCallbacks = false
        if (hasTitle) {
            val key = CoverArtCache.cacheKey(track.title, track.artist)
            synchronized(CoverArtCache.pendingCallbacks) {
                hasCallbacks = CoverArtCache.pendingCallbacks.containsKey(key)
            }
        }
        val fetchRejected = !CoverArtCache.shouldFetch(service, track.title, track.artist)
        // A rejected fetch records the request key and elapsed time on the service.
        if (fetchRejected) {
            service.lastArtworkRequestKey = (extra as String?).orEmpty()
            service.lastSaveTimeMillis = SystemClock.elapsedRealtime()
        }
        // The pending key is released when no further fetch will come. That is the case when the
        // fetch was rejected or when no callback is queued for this track.
        if ((fetchRejected || !hasCallbacks) && service.pendingArtworkKey == extra as String?) {
            service.pendingArtworkKey = ""
        }
        // Applies the track's artwork with a null bitmap once no image could be used.
        service.applyArtwork(track, (extra as String?).orEmpty(), null)
        return Unit
    }
        2 -> {
        val files = p1 as List<File>
        val controller = target as DynamicWallpaperController
        controller.resetCache()
        // Count labels refresh only when the view provider currently returns a view.
        controller.viewProvider.invoke()?.let { t -> controller.updateCountLabels(t as View, null) }
        val adapterRef = extra as Ref.ObjectRef<LocalMusicNotifier?>
        val dialogRef = payload as Ref.ObjectRef<AppDialog?>
        // An empty list closes both the adapter's dialog and the outer dialog, resets the
        // wallpaper and shows a toast.
        if (files.isEmpty()) {
            val adapter = adapterRef.element as LocalMusicNotifier
            adapter.dialog?.dismiss()
            adapter.dialog = null
            dialogRef.element?.dismiss()
            controller.resetWallpaper(true)
            ToastHelper.showResource(controller.activity, false, 2131822688)
        } else {
            val adapter = adapterRef.element as LocalMusicNotifier
            adapter.items = files
            adapter.notifyChanged()
            dialogRef.element?.let { dialog ->
                var videoCount = 0
                var imageCount = 0
                // The first count takes files that isCountedFile rejects and the second takes
                // files it accepts. They fill the message arguments in that order.
                for (file2 in files) {
                    if (!DynamicWallpaperController.isCountedFile(file2)) imageCount++
                }
                for (file3 in files) {
                    if (DynamicWallpaperController.isCountedFile(file3)) videoCount++
                }
                dialog.binder?.messageView?.text = controller.activity.getString(2131822705, imageCount, videoCount)
            }
        }
        return Unit
    }
        3 -> {
        // p1 is an index into the enum entries. An index out of range gives null, and then nothing
        // is saved.
        val option = (target as EnumEntries<*>).getOrNull((p1 as Number).toInt()) as LyricCacheOption?
        if (option != null) {
            val panel = extra as HubSettingsPanel
            panel.activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                .putInt("lyric_cache_days", option.days).apply()
            panel.updateLyricCacheSummary(payload as View)
        }
        return Unit
    }
        4 -> {
        val sound = p1 as PayPackage
        val body = target as HubSettingsPanel
        val alertInfo = payload as PayPackagesResult
        // Only Int entries of payTypes count. A null list is treated as empty.
        val punished: List<Int> = alertInfo.payTypes?.filterIsInstance<Int>() ?: emptyList()
        // The cases split by count. With none, the callback is cleared and a toast is shown. With
        // one, the order is placed at once. With several, a chooser dialog is built.
        if (punished.isEmpty()) {
            body.onTimeChanged = null
            ToastHelper.showResource(body.activity, false, 2131822112)
        } else if (punished.size == 1) {
            body.createPayOrder(extra as View, sound, punished[0])
        } else {
            val selected = alertInfo.defaultPayType
            // The preselected type is defaultPayType when it is offered, otherwise the first
            // offered type.
            val resolvedAction = if (punished.contains(selected)) selected else punished[0]
            val host = body.activity
            val content = LayoutInflater.from(host).inflate(2131492947, null as ViewGroup?, false)
            val actionsLayout = content.findViewById<LinearLayout>(2131297279)
            if (actionsLayout != null) {
                val messageView = content.findViewById<TextView>(2131297900)
                if (messageView != null) {
                    messageView.text = host.getString(2131822104, sound.title ?: sound.code, sound.priceYuan.orEmpty())
                }
                val spacing = host.resources.getDimensionPixelSize(2131166340)
                val inflater = LayoutInflater.from(host)
                val metrics: DisplayMetrics = host.resources.displayMetrics
                val screenSize = LauncherSystemBars.getRealScreenSize(host)
                // Small screens get a wider dialog
                val ratio = if (min((screenSize.first as Number).toInt(), (screenSize.second as Number).toInt()) < 900) 0.88f else 0.5f
                val calcWidth = (metrics.widthPixels * ratio).toInt()
                val dimensions = metrics.density
                // Width is clamped to 260–560 dp converted to pixels. With density 2 and an 800 px
                // screen, 0.88 gives 704 px, which is kept.
                val preferredWidth = calcWidth.coerceIn((260 * dimensions).toInt(), (560 * dimensions).toInt())
                var availableActions: MutableList<Int> = mutableListOf()
                val basePriceText = listOf(1, 2)
                // Buttons are made only for types 1 and 2, in that order, and only if they are
                // offered. Other offered types get no button.
                for (action in basePriceText) {
                    if (punished.contains(action)) availableActions.add(action)
                }
                // These refs are shared by every button's click listener and by the dismiss
                // listener. dialogRef is filled only after the dialog is shown.
                val actionRef = Ref.BooleanRef()
                val dialogRef = Ref.ObjectRef<AppDialog?>()
                var validAction: Int = 0
                for (option in availableActions) {
                    val isDefaultTime = option == 1
                    val actionView = inflater.inflate(2131492997, actionsLayout, false)
                    actionView.findViewById<View>(2131297278)?.setBackgroundResource(
                        if (isDefaultTime) {
                            2131230885
                        } else {
                            2131230884
                        }
                    )
                    actionView.findViewById<View>(2131297280)?.setBackgroundResource(
                        if (isDefaultTime) {
                            2131230887
                        } else {
                            2131230886
                        }
                    )
                    actionView.findViewById<ImageView>(2131296901)?.setImageResource(
                        if (isDefaultTime) {
                            2131231078
                        } else {
                            2131231077
                        }
                    )
                    actionView.findViewById<TextView>(2131297903)?.let { t ->
                        t.text = if (option == 1) {
                            host.getString(2131822106)
                        } else {
                            host.getString(2131822102)
                        }
                    }
                    actionView.findViewById<TextView>(2131297902)?.setText(
                        if (isDefaultTime) {
                            2131822107
                        } else {
                            2131822103
                        }
                    )
                    actionView.findViewById<TextView>(2131297899)?.visibility =
                        if (option == resolvedAction) {
                            0
                        } else {
                            8
                        }
                    val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                    // Every button except the first gets a start margin, so the spacing only falls
                    // between buttons.
                    if (validAction > 0) params.marginStart = spacing
                    actionView.layoutParams = params
                    actionView.setOnClickListener(
                        ActionClickListener2(
                            actionRef,
                            dialogRef,
                            body,
                            extra as View,
                            sound,
                            option,
                        )
                    )
                    actionsLayout.addView(actionView)
                    validAction++
                }
                val dialog = PopupController.showPromptDialog(
                    context = host,
                    content = content,
                    level = MessageLevel.NONE,
                    confirmText = host.getString(2131822091),
                    widthPx = preferredWidth,
                )
                dialogRef.element = dialog
                // The dismiss listener gets the same actionRef the buttons write to, so it can
                // tell whether a button was used.
                dialog?.dismissListener = DismissListener(
                    actionRef,
                    6,
                    body,
                )
            }
        }
        return Unit
    }
        5 -> {
        val enabled = p1 as Boolean
        val controller = target as SeatBarController
        // The seat change runs later on the main handler. Heat and vent differ only in the side
        // type and the mode number passed, 3 or 4.
        controller.mainHandler.post(DeferredTask(controller, extra as SeatHeatSide, enabled, payload as Int?, 3))
        return Unit
    }
        6 -> {
        val enabled = p1 as Boolean
        val controller = target as SeatBarController
        controller.mainHandler.post(DeferredTask(controller, extra as SeatVentSide, enabled, payload as Int?, 4))
        return Unit
    }
        7 -> {
        val sizePx = (p1 as Number).toInt()
        val layout = target as SplitPaneLayout
        // Orientation 0 measures along the width, any other value along the height.
        val alpha = if (layout.orientation == 0) layout.width else layout.height
        val available = alpha - layout.gapPx
        val activity = extra as MainActivity
        // Share of the pane length, never divided by less than one pixel
        val clampedRatio = (sizePx.toFloat() / (if (available >= 1) available else 1)).coerceIn(0.08f, 0.92f)
        LanguageManager.defaultInstance.getPrefs(activity).edit().putInt(
            "pip_dual_start_size_px",
            if (sizePx >= 0) sizePx else 0,
        ).putFloat("pip_dual_start_ratio", clampedRatio).apply()
        val value = payload as PipWindowController
        // Both panes reset their texture layout so the new split takes effect.
        value.secondaryPane?.resetTextureLayout()
        value.tertiaryPane?.resetTextureLayout()
        return Unit
    }
        else -> {
        val status = p1 as DoorLiveState
        val edge = target as DoorEdge
        val door = edge.door
        val currentState = CyneTorMonitor.getCachedState(SolviViaEngine.doorPosition(door))
        // With no cached door state, nothing changes and the pending entry stays.
        if (currentState != null) {
            val open = edge.open
            val ruleKey = extra as String
            // Once the door has moved away from this edge's state, the waiting rule is dropped.
            // remove(key, value) only removes the entry while it still maps to this edge.
            if (currentState != open) {
                SolviViaEngine.pendingStates.remove(ruleKey, edge)
            } else {
                val preparedCommand = SolviViaEngine.evaluateMatch(status)
                // An unmatched rule is kept while the match is still pending and dropped
                // otherwise.
                if (!preparedCommand.matched) {
                    if (!preparedCommand.pending) SolviViaEngine.pendingStates.remove(ruleKey, edge)
                } else if (SolviViaEngine.pendingStates.remove(ruleKey, edge)) {
                    Log.i("SolviViaEng", "door all-match catch-up rule=$ruleKey ${door.label} open=$open")
                    SolviViaEngine.tryExecute(payload as Context, status, null, "door-all-match-catchup rule=${status.id} ${door.label} open=$open", Pair(door, open))
                }
            }
        }
        return Unit
    }
        }
    }

}
