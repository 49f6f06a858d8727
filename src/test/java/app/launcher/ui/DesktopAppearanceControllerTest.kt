/*
 * Checks that a stored theme mode and card opacity apply when the desktop starts. The global
 * default night mode is reset after each test so it does not carry into other tests.
 */
package app.launcher.ui

import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DesktopAppearanceControllerTest {
    @After
    fun followSystem() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test
    fun savedNightThemeAndCardAlphaApplyOnStart() {
        val app = RuntimeEnvironment.getApplication()
        // The test expects stored mode 2 to give MODE_NIGHT_YES and 50 percent to set the card's
        // alpha.
        DesktopIdle.prefs().edit().putInt("theme_mode", 2).putInt("card_alpha_percent", 50).commit()
        val activity = DesktopIdle.start()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val card = activity.binding().cardHome.cardBackgroundColor.defaultColor
        // 50 percent of 255 is 127.5, and the expected 127 shows the fraction is dropped.
        assertEquals(127, Color.alpha(card))
    }
}
