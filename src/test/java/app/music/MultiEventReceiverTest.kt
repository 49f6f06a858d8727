/*
 * Checks that a player-status broadcast from the car music app reaches MusicPlaybackState through
 * MusicPlaybackHub. The app is registered as a launchable activity and its SDK service is made
 * unbindable before the hub starts. After each broadcast, the main looper is idled so the receiver
 * runs. The first status sets title, artist, package and playing, and it saves the package under
 * music_last_package. A later paused status keeps the track and clears playing.
 */
package app.music

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiEventReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theKuwoCarPlayersStatusBroadcastBecomesTheNowPlayingTrack() {
        val kuwo = ComponentName("cn.kuwo.kwmusiccar", "cn.kuwo.kwmusiccar.Main")
        // Registers the player as an installed app with a MAIN/LAUNCHER activity before the hub
        // starts.
        shadowOf(app.packageManager).addActivityIfNotPresent(kuwo)
        shadowOf(app.packageManager).addIntentFilterForActivity(kuwo,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // This Kuwo edition has no SDK service to ask for the song id: binding it fails.
        shadowOf(app).declareActionUnbindable("cn.kuwo.service.AutoSdkService")
        // Stops Robolectric from firing onServiceDisconnected on unbind, so the failed bind adds
        // no callback.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        MusicPlaybackHub.init(app)

        // The title is padded with spaces so the check shows it is trimmed to "Song"; PLAYERSTATUS
        // 1 is taken as playing.
        app.sendBroadcast(Intent("cn.kuwo.kwmusicauto.action.PLAYER_STATUS").putExtra("PLAYERSTATUS", 1)
            .putExtra("play_music_name", " Song ").putExtra("play_music_artist", "Singer"))
        shadowOf(Looper.getMainLooper()).idle()
        var state = MusicPlaybackState.snapshot()
        assertEquals(listOf("Song", "Singer", "cn.kuwo.kwmusiccar", true), listOf(state.title, state.artist, state.packageName, state.isPlaying))
        assertEquals("cn.kuwo.kwmusiccar", app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getString("music_last_package", null))

        // Paused (3): the track stays, the play state follows; a status with nothing in it is dropped.
        app.sendBroadcast(Intent("cn.kuwo.kwmusicauto.action.PLAYER_STATUS").putExtra("PLAYERSTATUS", 3))
        // A status 0 with no track extras comes right after the pause and must leave the paused
        // track as it is.
        app.sendBroadcast(Intent("cn.kuwo.kwmusicauto.action.PLAYER_STATUS").putExtra("PLAYERSTATUS", 0))
        shadowOf(Looper.getMainLooper()).idle()
        state = MusicPlaybackState.snapshot()
        assertEquals(listOf("Song", false), listOf(state.title, state.isPlaying))
    }
}
