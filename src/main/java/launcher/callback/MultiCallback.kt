/*
 * Handles two unrelated callbacks with one object, casting `owner` to whatever type each one
 * needs. A multiple-permission result first clears `LauncherHelper.mediaPending`. If any
 * permission was denied, it drops every pending launcher action. Otherwise it runs at most one
 * deferred action on `MainActivity`, chosen from its pending flags. A music snapshot is forwarded
 * to a `NavCardController` handler only while that controller is listening.
 */
package launcher.callback

import androidx.activity.result.ActivityResultCallback
import app.boot.LauncherHelper
import app.boot.NavCardController
import app.launcher.source.LoaderAction
import app.dispatch.TaskDispatcher
import app.launcher.ui.DialogHelper
import app.launcher.ui.SettingsLambda
import app.launcher.ui.WallpaperActionLambda
import app.music.MusicListener
import app.music.MusicPlaybackSnapshot
import com.fenvevia.qiangu.launcher.MainActivity

// Shared callback; [owner] is cast to the type each interface method expects. (Its media3 roles,
// the track-selection matcher and batch builder, re-created player internals that nothing
// constructs; they stay out of the build, see README.)
class MultiCallback(@JvmField val owner: Any) : ActivityResultCallback<Map<String, Boolean>>, MusicListener {

    /**
     * `owner` must be a `MainActivity` for this callback, or the cast throws `ClassCastException`;
     * each value in `result` is one permission's grant state.
     */
    override fun onActivityResult(result: Map<String, Boolean>) {
        val activity = owner as MainActivity
        val results = result
        // Cleared before any branch, so it resets whether the request was granted or denied.
        LauncherHelper.mediaPending = false
        // One denied entry is enough to cancel all seven flags. An empty map has no false value,
        // so it is treated as fully granted.
        if (results.values.any { !it }) {
            activity.pendingWallpaperUpdate = false
            activity.pendingWallpaperReset = false
            activity.pendingSettingsUpdate = false
            activity.pendingWallpaperAction = false
            activity.pendingWallpaperDialog = false
            activity.pendingSettingsAction = false
            activity.pendingBrowse = false
            return
        }
        // The branches form one else-if chain, so only the first set flag in this order runs and
        // is cleared. For example, with both `pendingWallpaperAction` and `pendingSettingsUpdate`
        // set, only the wallpaper action runs and `pendingSettingsUpdate` stays true for a later
        // result.
        if (!activity.permissionActionsEnabled) {
            activity.pendingWallpaperAction = false
            activity.pendingWallpaperDialog = false
            activity.pendingSettingsAction = false
            activity.pendingBrowse = false
            activity.pendingWallpaperUpdate = false
            activity.pendingWallpaperReset = false
            activity.pendingSettingsUpdate = false
        } else if (activity.pendingWallpaperAction) {
            activity.pendingWallpaperAction = false
            val controller = activity.wallpaperController
            val action = WallpaperActionLambda(controller, 1)
            // The action is queued through the controller's own activity, not through `activity`
            // directly.
            controller.activity.runAction(action)
        } else if (activity.pendingWallpaperDialog) {
            activity.pendingWallpaperDialog = false
            val controller = activity.wallpaperController
            val host = controller.activity
            // The dialog helper is prepared on the host before the second wallpaper action is
            // queued.
            DialogHelper.prepare(host)
            host.runAction(WallpaperActionLambda(controller, 2))
        } else if (activity.pendingSettingsAction) {
            activity.pendingSettingsAction = false
            val panel = activity.hubSettingsPanel()
            val action = SettingsLambda(6, panel)
            panel.activity.runAction(action)
        } else if (activity.pendingBrowse) {
            activity.pendingBrowse = false
            val panel = activity.hubSettingsPanel()
            val browseHelper = panel.browseHelper()
            val host = browseHelper.activity
            // The browse permission is checked on the helper's activity. When it is refused, the
            // browser is not opened, but the completion and loader steps below still run.
            if (!host.hubSettingsPanel().isBrowseAllowed()) {
                host.pendingBrowse = false
            } else {
                browseHelper.openBrowser()
            }
            // Runs whether or not the browser was opened, then the source loader action is queued.
            panel.browseView().completeBrowseAfterPermission()
            val loader = panel.sourcePanel().loader
            val action = LoaderAction(0, loader)
            loader.activity.runAction(action)
        } else if (activity.pendingWallpaperUpdate) {
            activity.pendingWallpaperUpdate = false
            val controller = activity.wallpaperController
            controller.reloadWallpaper()
        } else if (activity.pendingWallpaperReset) {
            activity.pendingWallpaperReset = false
            val controller = activity.wallpaperController
            controller.resetWallpaper(false)
        } else if (activity.pendingSettingsUpdate) {
            activity.pendingSettingsUpdate = false
            val panel = activity.hubSettingsPanel()
            panel.refresh()
        }
    }

    /**
     * `owner` must be a `NavCardController` here. Snapshots arriving while it is not listening are
     * dropped, and accepted ones are handled later on the controller's handler.
     */
    override fun onSnapshot(snapshot: MusicPlaybackSnapshot) {
        val navCardController = owner as NavCardController
        if (navCardController.listening) {
            navCardController.handler.post(TaskDispatcher(navCardController, 23, snapshot))
        }
    }
}
