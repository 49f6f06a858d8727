package com.fenvevia.qiangu.launcher.localmusic

import android.content.Context
import android.content.Intent
import android.os.Looper
import app.localmusic.LocalMusicTrack
import app.localmusic.LocalMusicUtils
import app.localmusic.MediaSessionCallback
import app.localmusic.PlaybackController
import app.localmusic.RepeatMode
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

@RunWith(RobolectricTestRunner::class)
class LocalMusicPlaybackServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var tracks: List<LocalMusicTrack>

    @Before
    fun setUp() {
        tracks = MusicFolder(context, "a", "b", "c").tracks
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val services = ArrayList<ServiceController<LocalMusicPlaybackService>>()

    @After
    fun stopServices() = services.forEach { it.destroy() }

    private fun start(): LocalMusicPlaybackService =
        Robolectric.buildService(LocalMusicPlaybackService::class.java).create().also { services += it }.get().also { idle() }

    private fun send(service: LocalMusicPlaybackService, action: String, extra: (Intent) -> Unit = {}) {
        service.onStartCommand(Intent(context, LocalMusicPlaybackService::class.java).setAction(action).also(extra), 0, 1)
        idle()
    }

    private fun finishTrack(service: LocalMusicPlaybackService) {
        shadowOf(service.player!!.player).invokeCompletionListener()
        idle()
    }

    @Test
    fun startsWithItsMediaSession() {
        val service = start()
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
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("b", notification.extras.getString("android.title"))
        assertEquals(3, notification.actions.size)

        finishTrack(service)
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
        send(service, "com.fenvevia.qiangu.launcher.localmusic.SET_MODE") { it.putExtra("mode", "LOOP_ONE") }
        finishTrack(service)
        assertEquals(tracks[2].key, PlaybackController.state.key)
        assertTrue(PlaybackController.state.playing)

        send(service, "com.fenvevia.qiangu.launcher.localmusic.SET_MODE") { it.putExtra("mode", "SEQUENCE") }
        finishTrack(service)
        assertFalse(PlaybackController.state.playing)
        // Cycling moves SEQUENCE on to LOOP_ALL.
        send(service, "com.fenvevia.qiangu.launcher.localmusic.CYCLE_MODE")
        assertEquals("LOOP_ALL", LocalMusicUtils.getPlayMode(context).name)
    }

    @Test
    fun aRestartedServiceResumesTheLastTrackWhereItStopped() {
        val first = Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        idle()
        LocalMusicUtils.playQueue(context, tracks, 1, emptyList(), 0, RepeatMode.NONE)
        idle()
        first.get().seekTo(20_000)
        idle()
        first.destroy()
        idle()

        val service = start()
        send(service, "com.fenvevia.qiangu.launcher.localmusic.RESTORE") { it.putExtra("auto_play", true) }
        assertEquals(tracks[1].key, PlaybackController.state.key)
        assertTrue(service.player!!.currentPosition >= 20_000)
        assertTrue(PlaybackController.state.playing)
    }
}
