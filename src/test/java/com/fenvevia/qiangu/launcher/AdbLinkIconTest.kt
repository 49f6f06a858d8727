package com.fenvevia.qiangu.launcher

import android.os.Looper
import app.launcher.ui.DesktopIdle
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** With no authorisation stored, the core the desktop starts through adbd turns the ADB icon on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class AdbLinkIconTest {
    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun theCoreStartedThroughAdbTurnsTheAdbIconOn() {
        // A set-up unit that never stored a local ADB authorisation; its adbd is not up at boot.
        DesktopIdle.prefs().edit()
            .putBoolean("disclaimer_accepted", true)
            .putBoolean("first_launch_setup_complete", true)
            .commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val icon = main.binding().ivDesktopNavAdbStatus
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(main.getString(R.string.adb_status_off), icon.contentDescription)
        // adbd comes up: the desktop's vehicle reads start the core through it.
        CoreTestHost.startAdbd(RuntimeEnvironment.getApplication())
        assertTrue(CoreTestHost.waitFor { icon.contentDescription == main.getString(R.string.adb_status_on) })
    }
}
