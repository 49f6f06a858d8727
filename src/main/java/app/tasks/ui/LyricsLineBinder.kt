package app.tasks.ui

import android.content.Context
import android.media.Ringtone
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.view.View
import app.apps.LicenseManager
import app.apps.MembershipStore
import app.callback.ValueProvider
import app.launcher.ui.ToastHelper
import app.lyrics.LyricController
import app.lyrics.LyricDocument
import app.lyrics.LyricLine
import app.music.MusicAppResolver
import app.launcher.task.SwitchTask
import app.launcher.ui.SocPanel
import app.launcher.ui.ViewToggleController
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService

/**
 * Small posted jobs, picked by [kind]: 1 stops and releases a finished tone and ringtone,
 * 6 asks for a membership trial off the main thread and reports the answer, 13 pushes the play
 * mode of the local-music service, 18 hands loaded lyric lines to the lyric window, 19 refreshes
 * the music-app list, 23 reads the SOC panel's settings, 24 reads a vehicle toggle tile's state.
 */
class LyricsLineBinder(private val target: Any?, private val kind: Int, private val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val tone = target as ToneGenerator?
                val ringtone = argument as Ringtone?
                tone?.let { runCatching { it.stopTone() } }
                tone?.let { runCatching { it.release() } }
                ringtone?.let { runCatching { it.stop() } }
            }
            6 -> {
                val context = target as Context
                @Suppress("UNCHECKED_CAST")
                val onDismiss = argument as ValueProvider
                val (started, message) = MembershipStore.queryMembership(context)
                Handler(Looper.getMainLooper()).post {
                    if (!message.isNullOrBlank()) ToastHelper.show(context, message, false)
                    // The locked feature runs only once the trial has really unlocked the app.
                    if (started && LicenseManager.isAppUnlocked(context)) onDismiss.invoke()
                }
            }
            13 -> (target as LocalMusicPlaybackService).pushPlayModeState()
            18 -> {
                @Suppress("UNCHECKED_CAST")
                LyricController.setLines(LyricDocument(argument as List<LyricLine>))
            }
            19 -> MusicAppResolver.refreshMusicPackages(argument as Context)
            23 -> (target as SocPanel).load(argument as View)
            24 -> {
                // The car's state, or null when it can't be read, is shown on the main thread.
                val toggle = target as ViewToggleController
                val context = toggle.activity.applicationContext
                val state = runCatching { toggle.refreshCore(context); toggle.onUnchecked(context) as Boolean? }.getOrNull()
                Handler(Looper.getMainLooper()).post { SwitchTask(toggle, 17, state).invoke() }
            }
        }
    }
}
