package app.launcher.ui

import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import app.music.MusicPlaybackHub
import app.music.MusicPlaybackState
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicCoverControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun playOnTheDesktopCardReachesThePlayer() {
        val activity = DesktopIdle.start()
        // No music app chosen: the tap goes out as the system's play/pause media key.
        activity.binding().buttonTwo.performClick()
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys.map { it.keyCode })
        assertNull(shadowOf(app).nextStartedService)

        // The built-in player chosen as the source: play/pause goes to its playback service.
        MusicPlaybackState.pinPackage(app, app.packageName)
        MusicPlaybackHub.requestUpdate(true, false)
        // The hub rebuilds on its own thread and hands the new state to the card on the main thread.
        val deadline = System.currentTimeMillis() + 20_000L
        while (activity.musicCard.currentTrack?.thirdParty?.packageName != "__builtin_local_music__" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20L)
        }
        activity.binding().buttonTwo.performClick()
        val started = shadowOf(app).nextStartedService
        assertNotNull(started)
        assertEquals(LocalMusicPlaybackService::class.java.name, started.component?.className)
        assertEquals("com.fenvevia.qiangu.launcher.localmusic.TOGGLE", started.action)
    }
}
