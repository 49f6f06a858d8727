/*
 * Covers the nav-bar spectrum in two parts. NavBarSpectrumController must keep capture null while
 * the app is not unlocked, even with both spectrum prefs on and another player playing. The
 * controller is given a hand-built snapshot and a preferences change before capture is checked,
 * and is then destroyed. SpectrumAnalyzer must rise quickly on loud PCM bytes and fall slowly in
 * silence.
 */
package app.velnovik

import android.content.Context
import android.widget.FrameLayout
import app.boot.DeskMediaPlaybackSnapshot
import app.boot.MusicSource
import app.music.MusicPlaybackSnapshot
import app.music.MusicStateSnapshot
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.velnovik.NavBarSpectrumView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavBarSpectrumControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun enabledSpectrumStaysOffWhileTheAppIsNotUnlocked() {
        val navBar = FrameLayout(app).apply {
            addView(NavBarSpectrumView(app).apply { id = R.id.navBarSpectrumView })
        }
        app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("nav_bar_spectrum_enabled", true)
            .putBoolean("nav_bar_spectrum_follow_other_media", true)
            .commit()
        val controller = NavBarSpectrumController(app, navBar)
        controller.refresh()
        // Another player is playing music.
        controller.onSnapshot(MusicPlaybackSnapshot(
            MusicSource.ThirdParty, true, true, true, null, "Song",
            DeskMediaPlaybackSnapshot(false, null, 0, true, null, null, null),
            MusicStateSnapshot("Song", "Artist", "com.example.player", null, true), "Player",
        ))
        controller.onPreferencesChanged()
        // No licence on this fresh install: nothing captures the audio output.
        assertNull(controller.capture)
        controller.destroy()
    }

    @Test
    fun analyserRisesFastOnSoundAndFallsSlowlyInSilence() {
        val analyzer = SpectrumAnalyzer()
        // Each buffer holds 1024 bytes: silence is all 0, loud is all 60, and quiet below is all
        // 4.
        val silence = ByteArray(1024)
        val loud = ByteArray(1024) { 60 }
        assertEquals(0f, analyzer.analyze(silence, 1f), 0f)
        val attack = analyzer.analyze(loud, 1f)
        assertTrue(attack > 0.5f)
        // The first silent frame after a loud one keeps the level above zero but below the attack
        // value, while peak already reads 0.
        val release = analyzer.analyze(silence, 1f)
        assertTrue(release > 0f && release < attack)
        assertTrue(analyzer.peak == 0f)
        // Twice the sensitivity never lowers the level.
        val quiet = ByteArray(1024) { 4 }
        // Each side uses a fresh analyser, so decay state from one call cannot raise the other;
        // the second argument is the sensitivity.
        assertTrue(SpectrumAnalyzer().analyze(quiet, 2f) >= SpectrumAnalyzer().analyze(quiet, 1f))
    }
}
