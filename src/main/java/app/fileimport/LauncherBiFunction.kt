/*
 * Runs one of several two-argument callbacks chosen by kind, casting owner and both arguments to
 * the types that branch expects. Kinds 0, 1 and 5 open a tapped folder in a file dialog, kind 2
 * rebuilds the top hub grid after a reorder, kind 3 schedules a wallpaper apply on the main
 * thread, kind 4 forwards a success flag, kind 6 refreshes music-app state, and any other kind
 * merges an edge into a door trigger. Only the last branch returns something other than Unit, and
 * a mismatched argument type fails with a ClassCastException.
 */
package app.fileimport

import android.content.pm.ResolveInfo
import android.view.View
import app.drag.GridDragState
import app.drag.Slot
import app.launcher.task.CyneTorSound
import app.launcher.task.FileBrowser
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.MusicCoverController
import app.launcher.ui.ToastHelper
import app.launcher.ui.TopHubController
import app.launcher.ui.TopHubTile
import app.launcher.ui.TopHubTileRegistry
import app.launcher.ui.WallpaperApplyTask
import app.music.MusicAppResolver
import app.music.MusicPickerLauncher
import app.music.MusicPlaybackHub
import app.pip.DockManager
import app.solvivia.DoorEdge
import app.solvivia.RuleTrigger
import app.solvivia.Doors
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderGridLayout
import java.io.File
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

/** Two-argument launcher callbacks; [kind] selects which one runs. */
class LauncherBiFunction(
    val kind: Int,
    val owner: Any?,
) : Lambda<Any?>(2), (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val child = p1 as File
                val dirName = p2 as String
                val controller = owner as FileImportController
                // A tap arriving after the dialog has closed is ignored, so no path is pushed onto
                // a dismissed dialog.
                if (!controller.isDialogShowing()) return Unit
                // Only readable directories are entered; plain files and unreadable folders
                // produce a toast and leave the current folder unchanged.
                if (child.isDirectory && child.canRead()) {
                    // The selection is dropped before the push, so the import button reflects an
                    // empty choice before the new folder is listed.
                    controller.selection = null
                    controller.updateImportButton()
                    controller.pathState.push(child, dirName)
                    controller.refresh()
                } else {
                    ToastHelper.showResource(
                        controller.host,
                        false,
                        2131821864,
                    )
                }
                return Unit
            }
            1 -> {
                val child = p1 as File
                val dirName = p2 as String
                val browser = owner as FileBrowser
                if (!browser.isDialogShowing()) return Unit
                if (child.isDirectory && child.canRead()) {
                    // Any sound the browser is playing is stopped before it moves into the child
                    // folder.
                    CyneTorSound.stopAll()
                    browser.model.push(child, dirName)
                    browser.showCurrentFolder()
                } else {
                    ToastHelper.showResource(
                        browser.host,
                        false,
                        2131821864,
                    )
                }
                return Unit
            }
            2 -> {
                val orderStates = p1 as List<GridDragState>
                val order = p2 as List<Slot>
                val controller = owner as TopHubController

                // Nothing is laid out until the hub reports ready, or when the reorder grid is
                // absent from the window.
                if (!controller.activity.isTopHubReady()) return Unit

                val activity = controller.activity
                val root: View = activity.window.decorView
                val grid = root.findViewById<TopHubReorderGridLayout>(2131296727)
                    ?: return Unit

                // Views of visible tiles go to the first list, views of hidden tiles to the second.
                val affectedViews = ArrayList<View>(12)
                val hiddenViews = ArrayList<View>(12)
                for (state in orderStates) {
                    // Keys with no registry tile, views missing from the window and views held by
                    // the dock end up in neither list.
                    val tile = TopHubTileRegistry.tiles.firstOrNull { it.key == state.key } ?: continue
                    val view = root.findViewById<View>(tile.viewId)
                    if (view == null || DockManager.isDocked(view)) continue
                    if (TopHubTileRegistry.isVisible(activity, tile)) {
                        affectedViews.add(view)
                    } else {
                        hiddenViews.add(view)
                    }
                }

                // first throws if the registry lacks either key, so both of these tiles must
                // always be registered.
                val socVisible = TopHubTileRegistry.isVisible(activity, TopHubTileRegistry.tiles.first { it.key == "top_hub_tile_soc_visible" })
                val journeyVisible = TopHubTileRegistry.isVisible(activity, TopHubTileRegistry.tiles.first { it.key == "top_hub_tile_journey_visible" })

                controller.relayout(
                    grid,
                    root,
                    order,
                    affectedViews,
                    hiddenViews,
                    socVisible,
                    journeyVisible,
                )
                return Unit
            }
            3 -> {
                val url = p1 as String
                val outVideo = p2 as File
                val controller = owner as DynamicWallpaperController

                // The task is only built here and runs later through runOnMain on the main thread.
                val applyTask = WallpaperApplyTask(controller, url, outVideo, 2)
                controller.activity.runOnMain { applyTask() }
                return Unit
            }
            4 -> {
                val ok = p1 as Boolean
                // The JSON argument is only type-checked; just the flag reaches the callback.
                p2 as JSONObject?
                val callback = owner as (Boolean) -> Unit
                callback.invoke(ok)
                return Unit
            }
            5 -> {
                val child = p1 as File
                val dirName = p2 as String
                val controller = owner as FileImportController
                if (!controller.isDialogShowing()) return Unit
                if (child.isDirectory && child.canRead()) {
                    (controller.selection as LinkedHashSet<*>).clear()
                    controller.updateImportButton()
                    controller.pathState.push(child, dirName)
                    controller.refresh()
                } else {
                    ToastHelper.showResource(
                        controller.host,
                        false,
                        2131822482,
                    )
                }
                return Unit
            }
            6 -> {
                // Neither argument is used beyond its type check; the branch refreshes the open
                // picker's subtitle, if a picker is showing, then the known music packages and the
                // saved selection.
                p1 as ResolveInfo
                p2 as Boolean
                val controller = owner as MusicCoverController

                MusicPickerLauncher.currentHost?.setSubtitle(
                    MusicPickerLauncher.buildSubtitle(controller),
                )

                val appContext = controller.host.applicationContext
                MusicAppResolver.refreshMusicPackages(appContext)
                MusicAppResolver.validateSelection(appContext)
                MusicPlaybackHub.requestUpdate(false, false)
                MusicPlaybackHub.requestUpdate(false, false)
                return Unit
            }
            else -> {
                p1 as String
                val existing = p2 as RuleTrigger?
                val edge = owner as DoorEdge

                // An existing Doors trigger keeps its edges and gains this one, while a null or
                // non-Doors trigger is replaced by a Doors holding only this edge; for example,
                // existing edges A with owner B give A and B, and null gives just B.
                val edges = if (existing is Doors) {
                    Doors(existing.edges + edge)
                } else {
                    Doors(setOf(edge))
                }
                return edges
            }
        }
    }
}
