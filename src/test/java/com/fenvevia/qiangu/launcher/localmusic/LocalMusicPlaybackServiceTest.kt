/*
 * Exercises LocalMusicPlaybackService under Robolectric with three 16-byte tracks, a, b and c,
 * which the shadow media player treats as one-minute files. Each test creates the service and
 * hands it a queue through LocalMusicUtils.playQueue or through intents sent straight to
 * onStartCommand. It then reads the shared PlaybackController.state and the service's player.
 * Because the service does its work as main-looper tasks, every step is followed by idle() before
 * anything is checked.
 */
package com.fenvevia.qiangu.launcher.localmusic

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import app.localmusic.LocalMusicTrack
import app.localmusic.LocalMusicUtils
import app.localmusic.MediaSessionCallback
import app.localmusic.PlaybackController
import app.localmusic.RepeatMode
import app.localmusic.UserStateStore
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalMusicPlaybackServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt by setUp before every test, so each test gets freshly written files.
     */
    private lateinit var tracks: List<LocalMusicTrack>

    @Before
    fun setUp() {
        tracks = MusicFolder(context, "a", "b", "c").tracks
    }

    /**
     * Runs every task queued on the main looper, including tasks those tasks post.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val services = ArrayList<ServiceController<LocalMusicPlaybackService>>()

    @After
    fun stopServices() = services.forEach { it.destroy() }

    /**
     * create() runs onCreate only, with no start command. Idling lets whatever onCreate posted
     * finish before the test goes on.
     */
    private fun start(): LocalMusicPlaybackService =
        Robolectric.buildService(LocalMusicPlaybackService::class.java).create().also { services += it }.get().also { idle() }

    /**
     * Calls onStartCommand directly with the given action and any extras the caller adds, then
     * idles so the command's effects can be seen.
     */
    private fun send(service: LocalMusicPlaybackService, action: String, extra: (Intent) -> Unit = {}) {
        service.onStartCommand(Intent(context, LocalMusicPlaybackService::class.java).setAction(action).also(extra), 0, 1)
        idle()
    }

    /**
     * Simulates a track reaching its end by firing the completion listener on the shadow of the
     * service's MediaPlayer.
     */
    private fun finishTrack(service: LocalMusicPlaybackService) {
        shadowOf(service.player!!.player).invokeCompletionListener()
        idle()
    }

    @Test
    fun startsWithItsMediaSession() {
        val service = start()
        // The service must accept a null intent, register itself as instance and hold a media
        // session.
        service.onStartCommand(null, 0, 1)
        idle()
        assertSame(service, LocalMusicPlaybackService.instance)
        assertNotNull(service.mediaSession)
    }

    @Test
    fun aChosenQueuePlaysItsTrackShowsTheNotificationAndMovesOnAtTheEnd() {
        val service = start()
        LocalMusicUtils.playQueue(context, tracks, 1, emptyList(), 0, RepeatMode.NONE)
        idle()
        assertEquals(tracks[1].key, PlaybackController.state.key)
        assertTrue(PlaybackController.state.playing)
        // The notification from going to the foreground carries the track title in the standard
        // "android.title" extra, and it has three actions.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("b", notification.extras.getString("android.title"))
        assertEquals(3, notification.actions.size)

        finishTrack(service)
        // With RepeatMode.NONE and no play mode set, the end of b moves on to c.
        assertEquals(tracks[2].key, PlaybackController.state.key)
        // The media session's "next" wraps from the last track to the first (loop all).
        MediaSessionCallback(service).onSkipToNext()
        idle()
        assertEquals(tracks[0].key, PlaybackController.state.key)
        send(service, "com.fenvevia.qiangu.launcher.localmusic.TOGGLE")
        assertFalse(PlaybackController.state.playing)
    }

    @Test
    fun thePlayModeDecidesWhatFollowsTheEndOfATrack() {
        val service = start()
        LocalMusicUtils.playQueue(context, tracks, 2, emptyList(), 0, RepeatMode.NONE)
        idle()
        // Under LOOP_ONE, the end of c, the last track, starts c again, and it is still playing.
        send(service, "com.fenvevia.qiangu.launcher.localmusic.SET_MODE") { it.putExtra("mode", "LOOP_ONE") }
        finishTrack(service)
        assertEquals(tracks[2].key, PlaybackController.state.key)
        assertTrue(PlaybackController.state.playing)

        send(service, "com.fenvevia.qiangu.launcher.localmusic.SET_MODE") { it.putExtra("mode", "SEQUENCE") }
        // Under SEQUENCE, the end of the last track stops playback, because nothing follows index
        // 2.
        finishTrack(service)
        assertFalse(PlaybackController.state.playing)
        // Cycling moves SEQUENCE on to LOOP_ALL.
        send(service, "com.fenvevia.qiangu.launcher.localmusic.CYCLE_MODE")
        assertEquals("LOOP_ALL", LocalMusicUtils.getPlayMode(context).name)
    }

    @Test
    fun aRestartedServiceResumesTheLastTrackWhereItStopped() {
        // Built by hand, outside services, so it can be destroyed partway through the test.
        val first = Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        idle()
        LocalMusicUtils.playQueue(context, tracks, 1, emptyList(), 0, RepeatMode.NONE)
        idle()
        // Seeks 20 s into b, so that position is what the restarted service must resume from.
        first.get().seekTo(20_000)
        idle()
        first.destroy()
        // The destroy waits at most 1.2 s for the position's write; a slow machine may take longer,
        // so the test waits as the destroy does, on an empty task behind it.
        UserStateStore.executor.submit {}.get()
        idle()

        val service = start()
        // RESTORE with auto_play true asks the new service to reload the saved track and start
        // playing it.
        send(service, "com.fenvevia.qiangu.launcher.localmusic.RESTORE") { it.putExtra("auto_play", true) }
        // While the saved state still loads, the restore retries every 400 ms.
        waitFor { PlaybackController.state.key == tracks[1].key }
        assertEquals(tracks[1].key, PlaybackController.state.key)
        // A position of at least 20 000 ms shows that the saved position was restored, not just
        // the track.
        assertTrue(service.player!!.currentPosition >= 20_000)
        assertTrue(PlaybackController.state.playing)
    }

    @Test
    fun theNotificationControlsAndTheListsIndexActionMoveThroughTheQueue() {
        val service = start()
        LocalMusicUtils.playQueue(context, tracks, 0, emptyList(), 0, RepeatMode.NONE)
        idle()
        send(service, "com.fenvevia.qiangu.launcher.localmusic.PLAY_INDEX") { it.putExtra("index", 2) }
        assertEquals(tracks[2].key, PlaybackController.state.key)
        // Just after PLAY_INDEX, c is still near its start, so PREV goes back to b.
        send(service, "com.fenvevia.qiangu.launcher.localmusic.PREV")
        assertEquals(tracks[1].key, PlaybackController.state.key)
        send(service, "com.fenvevia.qiangu.launcher.localmusic.SEEK") { it.putExtra("position", 30_000L) }
        assertTrue(service.player!!.currentPosition >= 30_000)
        // Past 3 s, "previous" first goes back to the start of the same track.
        send(service, "com.fenvevia.qiangu.launcher.localmusic.PREV")
        assertEquals(tracks[1].key, PlaybackController.state.key)
        assertTrue(service.player!!.currentPosition < 3_000)
        send(service, "com.fenvevia.qiangu.launcher.localmusic.NEXT")
        assertEquals(tracks[2].key, PlaybackController.state.key)
        assertTrue(PlaybackController.state.playing)
    }

    @Test
    fun losingAudioFocusOrTheHeadphonesPausesAndAShortLossResumes() {
        val service = start()
        LocalMusicUtils.playQueue(context, tracks, 0, emptyList(), 0, RepeatMode.NONE)
        idle()
        assertTrue(service.player!!.isPlaying)
        // The listener comes from the last focus request the service made, so focus changes can be
        // fed to it directly.
        val focus = shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A short loss (a navigation prompt) pauses the engine but keeps the wish to go on.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        idle()
        assertFalse(service.player!!.isPlaying)
        assertTrue(PlaybackController.state.playing)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        idle()
        assertTrue(service.player!!.isPlaying)

        // Unlike a transient loss, the noisy broadcast clears the wish to play, so playback only
        // resumes after a TOGGLE.
        context.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idle()
        assertFalse(PlaybackController.state.playing)
        send(service, "com.fenvevia.qiangu.launcher.localmusic.TOGGLE")
        assertTrue(PlaybackController.state.playing)
        // A lasting loss stops the music for good: focus coming back does not restart it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        idle()
        assertFalse(service.player!!.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        idle()
        assertFalse(service.player!!.isPlaying)
    }

    @Test
    fun aFileTheMediaPlayerCannotOpenGoesToExoPlayerAndIsSkippedWhenThatFailsToo() {
        // Registers an exception for b's data source, so MediaPlayer fails to open b.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, tracks[1].uri), IllegalArgumentException("unsupported"))
        val service = start()
        LocalMusicUtils.playQueue(context, tracks, 1, emptyList(), 0, RepeatMode.NONE)
        idle()
        assertEquals(tracks[1].key, PlaybackController.state.key)
        // After the failure, b is still the current key and an exoPlayer now exists on the
        // service's player.
        assertNotNull(service.player!!.exoPlayer)

        // The 16 bytes are no audio for ExoPlayer either: once it gives up, the next track plays.
        val end = System.currentTimeMillis() + 10_000
        while (PlaybackController.state.key != tracks[2].key && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals(tracks[2].key, PlaybackController.state.key)
        assertTrue(PlaybackController.state.playing)
    }
}
