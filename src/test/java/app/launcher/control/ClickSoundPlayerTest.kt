/*
 * Checks the click sound played on touches to a TouchFrameLayout. It plays only while
 * "click_sound_enabled" is true; a second touch at the same instant as a play is dropped, while
 * one 90 ms after the play sounds. The clock is moved with ShadowSystemClock, and playbacks are
 * read from the shadow SoundPool.
 */
package app.launcher.control

import android.media.SoundPool
import android.os.SystemClock
import android.view.MotionEvent
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClickSoundPlayerTest {
    @Test
    fun touchingAPopupPlaysTheClickOnlyWhenSwitchedOnAndNotTwiceWithin90Ms() {
        val app = RuntimeEnvironment.getApplication()
        val popup = TouchFrameLayout(app)
        fun touch() {
            val now = SystemClock.uptimeMillis()
            // An ACTION_DOWN at the current uptime, at (1, 1).
            popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        }

        val prefs = app.getSharedPreferences("launcher_prefs", 0)
        prefs.edit().putBoolean("click_sound_enabled", true).commit()
        touch()
        // The first touch creates the pool; it is read only after that.
        val pool: SoundPool = ClickSoundPlayer.soundPool!!
        shadowOf(pool).notifyResourceLoaded(R.raw.click, true)
        // From here the sound counts as loaded, and any playback recorded before the load was
        // reported is cleared, so the counts start at zero.
        shadowOf(pool).clearPlayed()
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        touch()
        // Two touches at the same instant give one playback.
        touch()
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.click).size)
        ShadowSystemClock.advanceBy(Duration.ofMillis(90))
        // Exactly 90 ms after the last play, the click plays again, making 2.
        touch()
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.click).size)

        // Switched off: touches stay silent.
        prefs.edit().putBoolean("click_sound_enabled", false).commit()
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        touch()
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.click).size)
    }
}
