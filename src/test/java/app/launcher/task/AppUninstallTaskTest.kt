/*
 * Checks that confirming an uninstall runs pm over a local ADB connection to StandInAdbd and
 * passes its answer to the result callback and to a toast. The work runs off the main thread, so
 * the test polls for the callback.
 */
package app.launcher.task

import adbd.StandInAdbd
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import app.launcher.ui.UninstallClickListener
import com.fenvevia.qiangu.launcher.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUninstallTaskTest {
    @After
    fun stopAdbd() = StandInAdbd.stop()

    @Test
    fun confirmedUninstallRunsPmOverLocalAdbAndReportsItsAnswer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        StandInAdbd.start(main)
        val results = mutableListOf<Boolean>()
        val dialog = AlertDialog.Builder(main).create()

        // The lambda records each result; the positive button confirms the uninstall.
        UninstallClickListener(main, { removed: Boolean -> results += removed }, "Video", "com.example.video", 0)
            .onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper so posted
        // callbacks run.
        for (i in 0 until 200) {
            if (results.isNotEmpty()) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        // The stand-in adbd knows no `pm`: its answer is the failure the user sees.
        assertEquals(listOf(false), results)
        // The toast carries the "not found" text from that answer.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("not found"))
    }
}
