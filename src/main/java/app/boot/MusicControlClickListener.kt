/*
 * Handles clicks on the music card's controls, with the behaviour fixed by the action passed at
 * construction. The open action picks a player in turn: the vehicle media player, a built-in
 * player, a third-party app from the current state, the pinned or last-used preference, then the
 * local music library or vehicle media. If none applies, it shows a toast. Play/pause and next are
 * dispatched by the card source's ordinal. Ordinal 0 goes through MusicPlaybackHub's command
 * queue. Ordinal 1 goes through the local music service or MusicAppResolver, followed by a
 * scheduled refresh.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import app.launcher.ui.ToastHelper
import app.localmusic.LocalMusicLauncher
import app.localmusic.LocalMusicUtils
import app.music.MediaControlCommand
import app.music.MusicAppResolver
import app.music.MusicPackageStore
import app.music.MusicPlaybackHub

/**
 * Click handler for the music card controls.
 * Action 0 opens the current player, 1 toggles playback, any other value skips to the next track.
 */
class MusicControlClickListener(
    val card: NavCardController,
    val action: Int
) : View.OnClickListener {

    /**
     * Action 0 is ignored when controls are disabled or the debounce refuses the click. For the
     * other actions, source ordinals other than 0 and 1 do nothing.
     */
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                if (card.controlsEnabled && ClickDebounce.allow()) {
                    Analytics.markInteraction()
                    if (card.source == MusicSource.VehicleMedia) {
                        card.openPlayer()
                        return
                    }
                    // Only a non-blank third-party package counts as the current one.
                    var current: String? = card.mediaState?.thirdParty?.packageName?.takeIf {
                        card.mediaState?.source == MusicSource.ThirdParty && !it.isBlank()
                    }
                    if (current == null) {
                        current = MusicPackageStore.getPinnedPackage(card.appContext)
                    }

                    // When current is null or blank, the last-used package decides whether a
                    // built-in player opens.
                    var openPlayer = MusicAppResolver.isBuiltInPlayer(current)
                    if (!openPlayer && current.isNullOrBlank()) {
                        openPlayer = MusicAppResolver.isBuiltInPlayer(lastMusicPackage(card.appContext))
                    }
                    if (openPlayer) {
                        card.openPlayer()
                        return
                    }

                    val pinned = MusicPackageStore.getPinnedPackage(card.appContext)
                    val last = lastMusicPackage(card.appContext)
                    // Candidates in order: current, pinned, and last-used unless it is a built-in
                    // player; the first that passes isUsablePackage wins. Example: current null
                    // and pinned a.b, so a.b is tried.
                    val target = sequenceOf(
                        current,
                        pinned,
                        if (last != null && !MusicAppResolver.isBuiltInPlayer(last)) last else null
                    ).filter(AppListFunctions.isUsablePackage).firstOrNull()
                    if (target != null) {
                        if (MusicAppResolver.isLocalMusicTarget(card.appContext, target)) {
                            startLocalMusic()
                            return
                        }
                        // A target without a launch intent falls through to the local library and
                        // vehicle media checks.
                        val launchIntent = card.appContext.packageManager.getLaunchIntentForPackage(target)
                        if (launchIntent != null) {
                            card.appContext.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            // Pinned only after a successful start, so the next click tries the
                            // same app first.
                            MusicPackageStore.setPinnedPackage(card.appContext, target)
                            return
                        }
                    }
                    if (MusicAppResolver.hasLocalLibrary(card.appContext)) {
                        startLocalMusic()
                        return
                    }
                    if (MusicAppResolver.hasVehicleMedia(card.appContext)) {
                        card.openPlayer()
                        return
                    }
                    ToastHelper.showResource(card.appContext, false, 2131822630)
                }
            }
            // Ordinal 0 enqueues a toggle. Ordinal 1 uses the local music service when the card
            // can control it, else MusicAppResolver, then schedules a refresh.
            1 -> when (card.source.ordinal) {
                0 -> MusicPlaybackHub.enqueue(card.appContext, MediaControlCommand.TogglePlay)
                1 -> {
                    if (card.canControlLocalMusic()) {
                        LocalMusicUtils.startPlaybackService(card.appContext, "com.fenvevia.qiangu.launcher.localmusic.TOGGLE", null)
                    } else {
                        MusicAppResolver.sendToggle(card.appContext)
                    }
                    MusicPlaybackHub.scheduleRefresh(card.source)
                }
            }
            else -> when (card.source.ordinal) {
                0 -> MusicPlaybackHub.enqueue(card.appContext, MediaControlCommand.Next)
                1 -> {
                    if (card.canControlLocalMusic()) {
                        LocalMusicUtils.startPlaybackService(card.appContext, "com.fenvevia.qiangu.launcher.localmusic.NEXT", null)
                    } else {
                        MusicAppResolver.sendNext(card.appContext)
                    }
                    MusicPlaybackHub.scheduleRefresh(card.source)
                }
            }
        }
    }

    /**
     * Reads music_last_package from launcher_prefs; a blank or whitespace-only value becomes null.
     */
    private fun lastMusicPackage(context: Context): String? {
        val stored = context.applicationContext
            .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_package", null)
        return stored?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Pins the launcher's own package as the music app and sets a grace deadline 12 seconds ahead
     * on the elapsed-realtime clock. It then launches local music and refreshes the playback
     * state.
     */
    private fun startLocalMusic() {
        MusicPackageStore.setPinnedPackage(card.appContext, card.appContext.packageName)
        MusicAppResolver.localMusicGraceUntil = SystemClock.elapsedRealtime() + 12000L
        LocalMusicLauncher.launch(card.appContext, true)
        MusicPlaybackHub.refreshState(false, true)
    }

}
