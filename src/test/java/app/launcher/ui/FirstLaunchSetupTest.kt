/*
 * Drives the first-launch guide in a Robolectric MainActivity and checks that declining the ADB
 * authorisation step still finishes setup. The test turns USB debugging on in global settings and
 * schedules the guide step. It advances the main looper past that step's delay, presses the
 * dialog's negative button through pressLater, and then reads the completion flags from the
 * activity's prefs.
 */
package app.launcher.ui

import android.provider.Settings
import android.view.View
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FirstLaunchSetupTest {
    private fun shownTitle(): String = PopupController.shownDialog!!.titleView.text.toString()

    /**
     * HubIdle.drain flushes the background executors and the main looper, so whatever the click
     * queued has finished before the asserts read prefs.
     */
    private fun pressLater() {
        PopupController.shownDialog!!.rootView!!.findViewById<View>(R.id.btn_negative).performClick()
        HubIdle.drain()
    }

    @Test
    fun laterOnTheAdbStepCompletesTheGuideWithoutAuthorisationWhenAlreadyHome() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        HubIdle.drain()
        // USB debugging is on, as on the head unit: the guide offers local ADB authorisation.
        Settings.Global.putInt(main.contentResolver, Settings.Global.ADB_ENABLED, 1)
        main.firstLaunchSetup.scheduleGuideStep()
        // Advances the main looper's clock by 1300 ms, so work that scheduleGuideStep posted with
        // a delay up to that point runs before the dialog title is read.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS)
        assertEquals(main.getString(R.string.adb_dialog_title), shownTitle())
        // "Later" goes on to the home step, which the launcher, already the default home, passes.
        pressLater()
        assertTrue(main.prefs().getBoolean("first_launch_setup_complete", false))
        // The guide's stored step must be 4 while local_adb_authorized keeps its false default,
        // because Later skipped the authorisation.
        assertEquals(4, main.prefs().getInt("post_shell_guide_step", 0))
        assertEquals(false, main.prefs().getBoolean("local_adb_authorized", false))
    }
}
