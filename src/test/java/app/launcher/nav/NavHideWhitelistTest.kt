/*
 * Checks how NavHideWhitelist reads its package list from the "launcher_prefs" preferences.
 */
package app.launcher.nav

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavHideWhitelistTest {
    @Test
    fun whitelistIsReadFromPreferencesWithoutTheLauncherItself() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("launcher_prefs", 0).edit()
            .putString("nav_hide_whitelist_packages", "com.a.maps\n  com.b.music \n\ncom.fenvevia.qiangu.launcher").commit()
        NavHideWhitelist.loadWhitelist(app)
        // The entry written with spaces still matches.
        assertTrue(NavHideWhitelist.isPackageWhitelisted(app, "com.b.music"))
        // The launcher's own package is left out even though it is listed.
        assertFalse(NavHideWhitelist.isPackageWhitelisted(app, "com.fenvevia.qiangu.launcher"))
        assertFalse(NavHideWhitelist.isPackageWhitelisted(app, "com.c.video"))
    }
}
