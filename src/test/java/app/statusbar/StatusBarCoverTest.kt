package app.statusbar

import android.os.Looper
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusBarCoverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun coverSwitchedOnWhileTheAppIsLockedStaysOff() {
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        StatusBarCover.setEnabled(app, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(StatusBarCover.isCoverEnabledPref(app))

        // A switch stored in an earlier, unlocked time does not show the cover either.
        app.getSharedPreferences("launcher_prefs", 0).edit().putBoolean("status_bar_cover_enabled", true).commit()
        StatusBarCover.attachCover(service, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(StatusBarCover.isCoverAllowed(app))
        assertFalse(StatusBarCover.isCoverVisible())
        assertNull(StatusBarCover.cover)
    }
}
