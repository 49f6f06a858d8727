/*
 * Checks that the launcher's nav-bar accessibility service, once connected, registers itself as
 * the static instance and attaches a visible nav-bar root view. Preferences choose the launcher's
 * own bar over the OEM one. The landscape 1280x480dp qualifier gives a wide, short screen.
 */
package com.fenvevia.qiangu.launcher

import android.content.Context
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class LauncherNavBarAccessibilityServiceTest {

    @Test
    fun connectedServiceShowsTheNavBar() {
        // The user switched the launcher's own nav bar on (the OEM bar off).
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("system_bar_prefs_v2", true)
            .putBoolean("oem_navbar_enabled", false)
            .putBoolean("custom_system_bars_enabled", true)
            .commit()
        // Robolectric does not connect an accessibility service when creating it, so the protected
        // onServiceConnected is called by reflection.
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        // The system binds the service and then calls onServiceConnected.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Idling lets any work posted to the main looper run before attachment and visibility are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(service, LauncherNavBarAccessibilityService.instance)
        val root = service.navBar!!.rootView!!
        assertTrue(root.isAttachedToWindow)
        assertEquals(View.VISIBLE, root.visibility)
    }
}
