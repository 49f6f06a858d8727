/*
 * Handles clicks on the music cover panel, with the branch set by the kind given at construction.
 * Kind 0 opens the music source chooser, 1 opens the system notification-listener settings, 2
 * toggles the lyric window, 3 runs a dock action behind a license check, and 4 and 5 open the
 * player. Kind 6 sends previous, 7 sends next and any other value toggles play/pause. All branches
 * read and write state through the shared MusicCoverController and its host, and the playback
 * branches pick their route from the controller's current source.
 */
package app.launcher.ui

import android.content.Intent
import android.view.View
import app.apps.LicenseManager
import app.boot.MusicSource
import app.launcher.task.DockActionTask
import app.launcher.task.LauncherTask
import app.localmusic.LocalMusicUtils
import app.lyrics.LyricWindowController
import app.music.MediaControlCommand
import app.music.MusicAppResolver
import app.music.MusicPlaybackHub
import app.music.PlaybackControl
import app.tasks.ui.LyricsLineBinder

class ActionClickListener(private val controller: MusicCoverController, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val c = controller
                // An open source popup is dismissed and dropped first, so a new menu does not
                // stack on top of it.
                c.sourcePopup?.dismiss()
                c.sourcePopup = null
                // Each click increments resetCount and keeps its own value in i. The fallback
                // below shows a menu only while i still equals resetCount, and LauncherTask is
                // given i as well. For example, two quick clicks get i = 1 and i = 2, and only the
                // second still matches.
                val i = ++c.resetCount
                // The background tasks below get the application context, not the activity.
                val appContext = c.host.applicationContext
                // Show the cached package list right away and refresh it in the background
                val cached = if (MusicAppResolver.isReady) MusicAppResolver.cachedMusicPackages else null
                if (cached != null) {
                    // An empty cached list leads to the app picker instead of a source menu.
                    if (cached.isEmpty()) c.showAppPicker() else c.showSourceMenu(view, cached)
                    // A rejected refresh is swallowed here because the menu built from the cached
                    // list is already on screen.
                    runCatching {
                        c.host.backgroundExecutor.execute(LyricsLineBinder(c, 19, appContext))
                    }
                } else {
                    runCatching {
                        c.host.backgroundExecutor.execute(LauncherTask(c, appContext, i, view, 7))
                    }.onFailure {
                        // Executor refused the task: resolve here if this click is still the latest one
                        if (i == c.resetCount && c.host.isReady()) {
                            // Resolves the package list inline on the click's thread, because the
                            // background lookup never started.
                            val pkgs = MusicAppResolver.getMusicPackages(c.host)
                            if (pkgs.isEmpty()) c.showAppPicker() else c.showSourceMenu(view, pkgs)
                        }
                    }
                }
            }
            1 -> {
                val a = controller.host
                runCatching {
                    // This standard settings action opens the notification-listener access screen,
                    // and FLAG_ACTIVITY_NEW_TASK lets it start in its own task. If starting it
                    // throws, a toast is shown instead.
                    val permIntent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                    permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    a.startActivity(permIntent)
                }.onFailure {
                    ToastHelper.showResource(a, false, 2131820949)
                }
            }
            2 -> {
                val c = controller
                val a = c.host
                // setEnabled is asked for the opposite of the current state. A false return shows
                // a toast and forces the toggle off. On success the toggle is re-read from
                // isEnabled rather than taken from the requested value.
                if (!LyricWindowController.setEnabled(a, !LyricWindowController.isEnabled(a))) {
                    ToastHelper.showResource(a, true, 2131821028)
                    c.updateLyricToggle(false)
                } else {
                    c.updateLyricToggle(LyricWindowController.isEnabled(a))
                }
            }
            3 -> {
                val c = controller
                val action = DockActionTask(4, c)
                // The action runs here only when runWithLicenseCheck returns true; on false this
                // click does nothing more.
                if (LicenseManager.runWithLicenseCheck(c.host, action)) {
                    action()
                }
            }
            4 -> {
                controller.openPlayer()
            }
            5 -> {
                controller.openPlayer()
            }
            6 -> {
                val m = controller
                // Vehicle-media commands go through the hub queue. A third-party source sends the source app's
                // action when it has one, else uses generic playback control. Other sources ignore
                // the click.
                when (m.source) {
                    MusicSource.VehicleMedia -> MusicPlaybackHub.enqueue(m.host, MediaControlCommand.Previous)
                    MusicSource.ThirdParty -> {
                        if (m.hasSourceApp()) {
                            LocalMusicUtils.sendAction(m.host, "com.fenvevia.qiangu.launcher.localmusic.PREV", null)
                        } else {
                            PlaybackControl.previous(m.host)
                        }
                        // A refresh is scheduled on both third-party paths so the panel picks up the
                        // new track.
                        MusicPlaybackHub.scheduleRefresh(m.source)
                    }
                    else -> {}
                }
            }
            7 -> {
                val m = controller
                when (m.source) {
                    // Same routing as the previous-track branch, using Next and the NEXT action.
                    MusicSource.VehicleMedia -> MusicPlaybackHub.enqueue(m.host, MediaControlCommand.Next)
                    MusicSource.ThirdParty -> {
                        if (m.hasSourceApp()) {
                            LocalMusicUtils.sendAction(m.host, "com.fenvevia.qiangu.launcher.localmusic.NEXT", null)
                        } else {
                            PlaybackControl.next(m.host)
                        }
                        MusicPlaybackHub.scheduleRefresh(m.source)
                    }
                    else -> {}
                }
            }
            else -> {
                val m = controller
                when (m.source) {
                    // Every kind not matched above toggles play/pause with the same source
                    // routing.
                    MusicSource.VehicleMedia -> MusicPlaybackHub.enqueue(m.host, MediaControlCommand.TogglePlay)
                    MusicSource.ThirdParty -> {
                        if (m.hasSourceApp()) {
                            LocalMusicUtils.sendAction(m.host, "com.fenvevia.qiangu.launcher.localmusic.TOGGLE", null)
                        } else {
                            PlaybackControl.toggle(m.host)
                        }
                        MusicPlaybackHub.scheduleRefresh(m.source)
                    }
                    else -> {}
                }
            }
        }
    }
}
