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
import app.sort.InputConfig
import app.sort.MediaTrackInfo
import com.fenvevia.qiangu.launcher.MainActivity
import media.common.BatchInfo
import media.common.InputParams
import media.select.ResultCallback
import media.select.SortEntry
import media.select.StatusHelper
import media.track.ActionCallback
import media.track.TrackEntry
import media.track.TrackParameters
import media.util.BatchCreator

// Shared callback; [owner] is cast to the type each interface method expects.
class MultiCallback(@JvmField val owner: Any) : BatchCreator, ResultCallback, ActivityResultCallback<Map<String, Boolean>>, MusicListener, ActionCallback {

    /**
     * The context and value arguments are discarded; only owner is kept.
     */
    constructor(context: EventContext?, owner: Any, value: Long) : this(owner)

    /**
     * Returns 1 when the entry's type name equals the params' type name or its alternate and the
     * entry supports the params; otherwise 0.
     */
    override fun matches(track: Any): Int {
        val entry = track as SortEntry
        val param = owner as InputParams
        val result = if ((entry.typeName == param.typeName || entry.typeName == StatusHelper.alternateTypeName(param))
            && entry.supports(param, false)
        ) 1 else 0
        return result
    }

    /**
     * Only casts: a non-AppInfo argument throws ClassCastException, otherwise nothing happens.
     */
    override fun invoke(info: Any?) {
        (info as AppInfo)
    }

    override fun onActivityResult(result: Map<String, Boolean>) {
        val activity = owner as MainActivity
        val results = result
        // mediaPending is cleared whatever the outcome.
        LauncherHelper.mediaPending = false
        // A single denied permission cancels every pending action; an empty result map counts as
        // all granted.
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
        // With permission actions disabled, all pending flags are cleared even though every
        // permission was granted.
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
            controller.activity.runAction(action)
        } else if (activity.pendingWallpaperDialog) {
            activity.pendingWallpaperDialog = false
            val controller = activity.wallpaperController
            val host = controller.activity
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
            // When browsing is not allowed only the flag is cleared, yet the completion and loader
            // action below still run.
            if (!host.hubSettingsPanel().isBrowseAllowed()) {
                host.pendingBrowse = false
            } else {
                browseHelper.openBrowser()
            }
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
            controller.resetWallpaper()
        } else if (activity.pendingSettingsUpdate) {
            activity.pendingSettingsUpdate = false
            val panel = activity.hubSettingsPanel()
            panel.refresh()
        }
    }

    override fun onSnapshot(snapshot: MusicPlaybackSnapshot) {
        val navCardController = owner as NavCardController
        // Snapshots arriving while not listening are dropped, not queued.
        if (navCardController.listening) {
            navCardController.handler.post(TaskDispatcher(navCardController, 23, snapshot))
        }
    }

    override fun createBatches(index: Int, batch: BatchInfo, values: IntArray): MediaTrackInfo {
        val context = InputConfig.builder()
        // values must hold at least batch.length entries, or indexing throws.
        for (position in 0 until batch.length) {
            val value = values[position]
            val trackParameters = owner as TrackParameters
            val entry = TrackEntry(index, batch, position, trackParameters, value)
            context.add(entry)
        }
        return context.build()
    }
}
