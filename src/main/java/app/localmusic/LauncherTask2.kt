/*
 * The kind picks one of several unrelated jobs, and first, second and third are cast back to the
 * types that kind's caller passed. Each caller must therefore pair the kind with matching slot
 * types. Kinds missing from the when do nothing.
 */
package app.localmusic

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import app.dock.DockAlignment
import app.launcher.ui.AppDialog
import app.launcher.ui.DeskPanelController
import app.launcher.ui.DialogHelper
import app.launcher.ui.MediaFileUtils
import app.launcher.ui.DesktopAppearanceController
import app.launcher.ui.FileBrowserAdapter
import app.launcher.ui.FileBrowserHolder
import app.launcher.ui.ThumbnailCache
import app.launcher.ui.ToastHelper
import app.launcher.ui.WallpaperController
import app.solvivia.DoorCallback
import app.solvivia.DoorConfig
import app.solvivia.DoorEdge
import app.solvivia.DoorKind
import app.solvivia.SolviViaEngine
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * One small job picked by [kind]; the three slots are cast back per kind.
 * kind 0: starts a track chosen on the local music screen (off the main thread);
 * kind 2: re-sorts the library snapshot after the sort setting changed;
 * kind 4: shows the soft keyboard for a dialog's edit text while the dialog is open;
 * kind 5: scrolls the dock cards to the saved alignment;
 * kind 6: finishes a wallpaper switch after its fade;
 * kind 7: loads the saved wallpaper again (off the main thread);
 * kind 10: the last pay order was found paid: the hub shows the membership state;
 * kind 12: fills a wallpaper row's thumbnail (off the main thread);
 * kind 28: replays a door edge kept pending for a door rule.
 */
class LauncherTask2(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) : Runnable {

    /**
     * Kind 0's slots: a context, the chosen track and the screen that waits for the result.
     */
    constructor(context: Context, track: LocalMusicTrack, activity: LocalMusicActivity) : this(context, track, activity, 0)

    /**
     * For kinds that read only a context from first, such as 2; second and third stay null.
     */
    constructor(context: Context, kind: Int) : this(context, null, null, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val context = first as Context
                val track = second as LocalMusicTrack
                val activity = third as LocalMusicActivity
                // A one-track queue from index 0 with no browse chain; any exception counts as not
                // started.
                val started = runCatching {
                    LocalMusicUtils.playQueue(context, listOf(track), 0, emptyList(), -1, BrowseChainKind.NONE)
                }.isSuccess
                activity.runOnUiThread {
                    // launching is cleared either way; the failure toast only shows while the
                    // screen is alive.
                    activity.launching = false
                    if (!started && !activity.isFinishing && !activity.isDestroyed) {
                        ToastHelper.showResource(activity, false, R.string.local_music_launch_failed)
                    }
                }
            }
            2 -> {
                val context = first as Context
                val current = LocalMusicState.snapshot
                val sort = LocalMusicUtils.getLibrarySort(context)
                // Tracks are ordered by the lowercased section key of the current sort setting, so
                // letter case does not change the order.
                val sorted = current.tracks.sortedBy { TrackSectionUtils.sortKey(it, sort).lowercase() }
                // A scan that published meanwhile wins; its tracks are sorted when shown.
                if (LocalMusicState.snapshot !== current) return
                // The re-sorted list gets the next version, e.g. 7 becomes 8, and is posted to the
                // main handler as SnapshotRunnable kind 2.
                val next = LibrarySnapshot(sorted, current.version + 1)
                LocalMusicState.snapshot = next
                LocalMusicState.mainHandler.post(SnapshotRunnable(next, 2))
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val stateRef = first as Ref.ObjectRef<AppDialog?>
                val editText = third as View
                // Nothing happens if the dialog ref was cleared, the dialog closed or the edit
                // text lost focus before this ran.
                val dialog = stateRef.element ?: return
                if (!dialog.isOpen() || !editText.hasFocus()) return
                val imm = editText.context.getSystemService(InputMethodManager::class.java) ?: return
                // SHOW_IMPLICIT asks for the keyboard without forcing it open.
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
            5 -> {
                val controller = first as DesktopAppearanceController
                val alignment = second as DockAlignment
                val activity = controller.activity
                // The scroll is dropped unless the activity is alive and resumed.
                if (activity.isAlive() && activity.isResumed) {
                    controller.scrollDockToAlignment(alignment)
                }
            }
            6 -> {
                val panel = first as WallpaperController
                val path = third as String
                // The chosen path is saved first, then the overlay order, busy flag, lastSetPath,
                // layer type and swipe state are reset; second is not read here.
                panel.savePath(path)
                panel.resetOverlayOrder()
                panel.busy = false
                panel.lastSetPath = null
                panel.clearLayerType()
                panel.clearSwipe()
            }
            7 -> {
                val controller = first as WallpaperController
                val path = second as String
                val source = third as String
                val activity = controller.activity
                val file = File(path)
                // A video is resolved to a file off the main thread; it is applied only if the
                // host is active and dynamic wallpaper is still on.
                if (MediaFileUtils.isVideoFile(file)) {
                    val resolved = DialogHelper.resolveWallpaperFile(activity, file)
                    activity.runOnUiThread {
                        if (!activity.isHostActive()) return@runOnUiThread
                        if (resolved != null && controller.isDynamicEnabled()) {
                            // The video is applied with the controller's active state, then the
                            // switch count starts over.
                            controller.applyVideoWallpaper(resolved.absolutePath, controller.active)
                            controller.resetSwitchCount()
                        } else {
                            Log.w("WallpaperLoad", "video wallpaper not loaded ($source)")
                        }
                    }
                    return
                }
                // A decode exception is treated like a null bitmap and leads to the retry branch.
                val bitmap = runCatching { controller.loadBitmapForPath(path) }.getOrNull()
                activity.runOnUiThread {
                    if (!activity.isHostActive()) return@runOnUiThread
                    if (bitmap != null && !bitmap.isRecycled) {
                        controller.showBitmap(bitmap, path)
                        controller.resetSwitchCount()
                        controller.scheduleAutoSwitch()
                    } else {
                        // The file may not be readable yet (storage still mounting): try again.
                        Log.w("WallpaperLoad", "wallpaper not decoded ($source)")
                        // Each failed decode raises switchCount and schedules another attempt 600
                        // ms later.
                        controller.switchCount++
                        controller.scheduleNextSwitch(false, 600L)
                    }
                }
            }
            10 -> {
                val panel = first as DeskPanelController
                val railView = second as View
                val unlocked = third as Ref.BooleanRef
                // A dead activity drops the answer; otherwise the rail is restored before either
                // outcome.
                if (!panel.activity.isAlive()) return
                panel.restoreRail(railView)
                // Only the licence state read after the paid answer counts.
                if (unlocked.element) {
                    panel.onOrderPaid(null)
                } else {
                    ToastHelper.showResource(panel.activity, false, R.string.membership_not_activated)
                    panel.reloadIfNeeded()
                }
            }
            12 -> {
                val adapter = first as FileBrowserAdapter
                val path = second as String
                val holder = third as FileBrowserHolder
                val iconView: ImageView = holder.icon
                // The target size is the icon's width, or 96 px while it is not laid out yet.
                val size = iconView.width.takeIf { it > 0 } ?: 96
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                // This first decode only reads the bounds; a file with no readable size stops
                // here.
                BitmapFactory.decodeFile(path, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return
                var sample = 1
                // The sample doubles while both halved sides stay at least the target, e.g.
                // 1000x800 at 96 gives 8 (125x100), since 16 would give 62x50.
                while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
                val options = BitmapFactory.Options()
                options.inSampleSize = sample
                val bitmap = runCatching { BitmapFactory.decodeFile(path, options) }.getOrNull() ?: return
                // The thumbnail is cached before the row check, so a recycled row still leaves it
                // in the cache.
                ThumbnailCache.put(path, bitmap)
                adapter.host.runOnUiThread {
                    // The row may have been recycled for another file meanwhile.
                    if (iconView.tag != path) return@runOnUiThread
                    // Padding is removed and the image cropped to fill the icon.
                    iconView.setPadding(0, 0, 0, 0)
                    iconView.scaleType = ImageView.ScaleType.CENTER_CROP
                    iconView.setImageBitmap(bitmap)
                }
            }
            28 -> {
                val context = first as Context
                val ruleId = second as String
                val edge = third as DoorEdge
                // A trunk edge must match a trunk rule and any other door a door rule, and the
                // rule must also match the door and its open state.
                val expectKind = if (edge.door == DoorConfig.TRUNK) DoorKind.TRUNK else DoorKind.DOOR
                // The rule is looked up by id and tested with this predicate; on a match
                // DoorCallback gets the edge's door and open state.
                SolviViaEngine.runIfStillValid(
                    context,
                    ruleId,
                    { rule -> rule.kind == expectKind && rule.matchesDoor(edge.door, edge.open) },
                    DoorCallback(ruleId, edge.door, edge.open, context),
                )
            }
        }
    }
}
