/*
 * Runs one deferred, zero-argument callback chosen by kind, reading its inputs from index, target,
 * extra and payload. Most branches first compare index and extra with the target's current state
 * and return quietly when they no longer match, so work posted for an old folder, request,
 * download or transition has no effect. Kinds 0, 1 and 6 fill a file list, 2 and 3 deliver seat
 * heat or vent levels, 4 shows a downloaded wallpaper bitmap, 5 hands an optimized video to its
 * controller, and any other kind animates a picture-in-picture card. The secondary constructors
 * only place their arguments into these fields.
 */
package app.fileimport

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import app.launcher.task.FileBrowser
import app.launcher.ui.CardAnimUtil
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.SeatHeatController
import app.launcher.ui.SeatHeatItem
import app.launcher.ui.SeatVentPanel
import app.launcher.ui.TileRefs
import app.launcher.ui.UiUtils
import app.pip.PipWindowController
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatVentSide
import java.io.File
import kotlin.jvm.internal.Lambda
import overlay.CardFadeListener

/** Deferred launcher callbacks; [kind] selects which task runs. */
class LauncherTask(
    val index: Int,
    val target: Any?,
    val extra: Any?,
    val payload: Any?,
    val kind: Int,
) : Lambda<Unit>(0), () -> Unit {

    /**
     * Builds a kind 5 task with outVideo as extra and url as payload, the slots that branch reads
     * back.
     */
    constructor(controller: DynamicWallpaperController, url: String, outVideo: File, index: Int) :
        this(index, controller, outVideo, url, 5)

    /**
     * Suits the file-list kinds: dir becomes extra, later compared with the current folder, and
     * entries becomes payload.
     */
    constructor(target: Any?, index: Int, dir: File, entries: List<*>?, kind: Int) :
        this(index, target, dir, entries, kind)

    // The view argument is accepted but not kept.
    constructor(target: Any?, side: Enum<*>, view: View, payload: Any?, index: Int, kind: Int) :
        this(index, target, side, payload, kind)

    override fun invoke() {
        when (kind) {
            0 -> {
                val controller = target as FileImportController
                if (!controller.isDialogShowing()) return
                // Index holds the load generation at creation; a task made at generation 3 is
                // dropped once a newer load has moved the controller to 4.
                if (index != controller.loadGeneration) return
                // The result is also dropped if the user has since moved to a different folder.
                if (controller.pathState.cache != (extra as File)) return

                controller.emptyView.setText(2131821860)
                // A null list is shown like an empty one: an empty adapter with the empty view
                // visible.
                val payloadFiles = payload as List<File>?
                if (payloadFiles == null) {
                    UiUtils.updateRecyclerEmptyView(
                        controller.recycler,
                        controller.emptyView,
                        true,
                    )
                    controller.updateAdapter(emptyList())
                    controller.updateImportButton()
                    UiUtils.showContentState(controller.recycler, controller.emptyView)
                } else {
                    UiUtils.updateRecyclerEmptyView(
                        controller.recycler,
                        controller.emptyView,
                        payloadFiles.isEmpty(),
                    )
                    controller.updateAdapter(payloadFiles)
                    controller.updateImportButton()
                    UiUtils.showContentState(controller.recycler, controller.emptyView)
                }
                return
            }
            1 -> {
                val browser = target as FileBrowser
                if (!browser.isDialogShowing()) return
                // Same stale checks as kind 0, using the browser's request id and current folder;
                // this branch has no import button to update.
                if (index != browser.requestId) return
                if (browser.model.cache != (extra as File)) return

                browser.emptyText.setText(2131821650)
                val payloadFiles = payload as List<app.launcher.task.BrowseEntry>?
                if (payloadFiles == null) {
                    UiUtils.updateRecyclerEmptyView(
                        browser.recycler,
                        browser.emptyText,
                        true,
                    )
                    browser.showEntries(emptyList())
                    UiUtils.showContentState(browser.recycler, browser.emptyText)
                } else {
                    UiUtils.updateRecyclerEmptyView(
                        browser.recycler,
                        browser.emptyText,
                        payloadFiles.isEmpty(),
                    )
                    browser.showEntries(payloadFiles)
                    UiUtils.showContentState(browser.recycler, browser.emptyText)
                }
                return
            }
            2 -> {
                val controller = target as SeatHeatController
                if (!controller.isBound) return
                // Levels are applied only while a request for this side is pending; a side missing
                // from the map reads null and is skipped too.
                if (controller.pendingLevels[extra as SeatHeatSide] != true) return
                controller.onLevelReceived(payload as SeatHeatItem, index)
                return
            }
            3 -> {
                val controller = target as SeatVentPanel
                if (!controller.isBound) return
                if (controller.pendingLevels[extra as SeatVentSide] != true) return
                controller.onLevelReceived(payload as TileRefs, index)
                return
            }
            4 -> {
                val controller = target as DynamicWallpaperController
                // Only the newest download is shown: a lower counter value means a later download
                // superseded this one, and a null bitmap shows nothing.
                if (index != controller.downloadCounter.get()) return
                val bitmap = extra as Bitmap? ?: return
                controller.showBitmap(bitmap, payload as String)
                controller.scheduleAutoSwitch(false)
                return
            }
            5 -> {
                val url = payload as String
                val outVideo = extra as File
                val controller = target as DynamicWallpaperController
                // Passes index + 1, so a task created with index 0 calls onOptimizedVideoReady with 1.
                controller.onOptimizedVideoReady(url, outVideo, index + 1)
                return
            }
            6 -> {
                val controller = target as FileImportController
                if (!controller.isDialogShowing()) return
                if (index != controller.loadGeneration) return
                if (controller.pathState.cache != (extra as File)) return

                // Differs from kind 0 only in the text resource set on the empty view.
                controller.emptyView.setText(2131822477)
                val payloadFiles = payload as List<File>?
                if (payloadFiles == null) {
                    UiUtils.updateRecyclerEmptyView(
                        controller.recycler,
                        controller.emptyView,
                        true,
                    )
                    controller.updateAdapter(emptyList())
                    controller.updateImportButton()
                    UiUtils.showContentState(controller.recycler, controller.emptyView)
                } else {
                    UiUtils.updateRecyclerEmptyView(
                        controller.recycler,
                        controller.emptyView,
                        payloadFiles.isEmpty(),
                    )
                    controller.updateAdapter(payloadFiles)
                    controller.updateImportButton()
                    UiUtils.showContentState(controller.recycler, controller.emptyView)
                }
                return
            }
            else -> {
                val controller = target as PipWindowController
                // The animation runs only if this is still the current transition, the content
                // view is the same instance and no dismiss is in progress.
                if (index != controller.transitionId) return
                val v = extra as ViewGroup
                if (controller.contentView !== v) return
                if (controller.dismissing) return

                // When the card cannot be animated, the view state is reset and no animation
                // starts.
                if (!CardAnimUtil.isAnimatable(v, payload as View)) {
                    PipWindowController.resetViewState(v)
                    return
                }

                // The view jumps to the computed scale, then grows to full size and opacity over
                // 120 ms, and the listener receives the same transition index.
                val scale = CardAnimUtil.scaleFor(v, payload as View)
                v.scaleX = scale
                v.scaleY = scale
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(120L)
                    .setInterpolator(CardAnimUtil.interpolator)
                    .setListener(CardFadeListener(index, controller, v, 2))
                    .start()
                return
            }
        }
    }
}
