package app.launcher.control

import android.content.Context
import app.dock.pip.WidgetUpdater
import app.launcher.nav.NavAppCache
import app.launcher.ui.ReadyToastHelper
import app.launcher.ui.ToastHelper
import app.lyrics.LyricController
import app.lyrics.LyricWindowController
import app.music.MusicAppLoader
import com.fenvevia.qiangu.launcher.R

/**
 * Small jobs posted to the main handler or an executor, picked by [kind]:
 * 0 reload the click sound, 1 refresh the panels' listeners, 9 the delayed lyric-window start,
 * 10 refresh the lyric window, 11 start it, 16 the vehicle-ready toast, 17 preload the music-app
 * picker, 18 preload the navigation-app picker.
 */
class MainThreadTask(private val context: Context?, private val kind: Int) : Runnable {

    constructor(kind: Int) : this(null, kind)

    override fun run() {
        val ctx = context ?: return
        when (kind) {
            0 -> {
                // The pool is rebuilt so a new or cleared custom click sound is picked up.
                ClickSoundPlayer.soundPool?.release()
                ClickSoundPlayer.soundPool = null
                ClickSoundPlayer.soundId = 0
                ClickSoundPlayer.loaded = false
                ClickSoundPlayer.loadSound(ctx)
            }
            1 -> WidgetUpdater.notifyListeners(ctx)
            9 -> {
                LyricWindowController.pendingStart = null
                LyricWindowController.active.set(true)
                if (LyricWindowController.isEnabled(ctx)) {
                    LyricController.start(ctx)
                }
            }
            10 -> LyricWindowController.refreshLyricWindow(ctx)
            11 -> LyricWindowController.startLyricWindow(ctx)
            16 -> {
                // The check is repeated: the core may have dropped during the delay.
                if (ReadyToastHelper.readyToastShown.get() || !ReadyToastHelper.isCoreConnected()) {
                    ReadyToastHelper.readyCheckScheduled.set(false)
                    return
                }
                ToastHelper.showResource(ctx, false, R.string.toast_vehicle_ready)
                ReadyToastHelper.markReadyToastShown(ctx)
            }
            17 -> MusicAppLoader.loadSnapshot(ctx)
            18 -> NavAppCache.refreshSnapshot(ctx.applicationContext)
        }
    }
}
