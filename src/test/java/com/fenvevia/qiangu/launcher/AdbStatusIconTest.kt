package com.fenvevia.qiangu.launcher

import adbd.StandInAdbd
import android.os.Looper
import app.launcher.ui.DesktopIdle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The desktop's ADB icon follows the local adbd: down at boot, up later, then down again. */
@RunWith(RobolectricTestRunner::class)
class AdbStatusIconTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopHost() = StandInAdbd.stop()

    @Test
    fun adbIconFollowsTheLocalAdbdGoingUpAndDown() {
        // A set-up unit whose user authorised local ADB earlier; its adbd is not up yet.
        DesktopIdle.prefs().edit()
            .putBoolean("disclaimer_accepted", true)
            .putBoolean("first_launch_setup_complete", true)
            .putBoolean("local_adb_authorized", true)
            .commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val icon = main.binding().ivDesktopNavAdbStatus
        // Polls for up to 30 seconds. Each round advances main-looper time by 500 ms and sleeps 20
        // ms of real time so background threads can progress. The final assertEquals fails if the
        // deadline passes before the icon matches the wanted state.
        fun waitFor(state: Int, shown: Boolean) {
            val deadline = System.currentTimeMillis() + 30_000L
            while ((icon.contentDescription == main.getString(state)) != shown && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(20L)
            }
            assertEquals(shown, icon.contentDescription == main.getString(state))
        }
        // This first confirms the icon is not on before adbd runs, so the later on state can only
        // come from StandInAdbd.start.
        waitFor(R.string.adb_status_on, false)
        StandInAdbd.start(app)
        waitFor(R.string.adb_status_on, true)
        StandInAdbd.shutDown()
        waitFor(R.string.adb_status_on, false)
    }
}
