/*
 * Sends system and vendor broadcasts to the app and checks what the receiver changes. For the boot
 * broadcast, the test seeds a setup-complete flag and an old done-marker, then waits for a boot
 * timestamp to appear and the marker to be removed. For the ACC broadcasts, it checks that the
 * AcCoreServiceClient singleton is asleep after ACC_OFF and awake after ACC_ON.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootLaunchReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)

    @Test
    fun bootBroadcastStartsANewBootCycle() {
        // The marker only has to exist; the test checks that the new boot cycle removes it.
        prefs.edit()
            .putBoolean("first_launch_setup_complete", true)
            .putLong("boot_launch_app_done_boot_elapsed_v3", 1L)
            .commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // The cycle is recorded off the main thread.
        val deadline = System.currentTimeMillis() + 5_000L
        // Polls every 20 ms for up to five seconds, since the write happens off the main thread.
        // The assertion below fails if the value never appears.
        while (!prefs.contains("boot_event_elapsed_ms") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(prefs.getLong("boot_event_elapsed_ms", 0L) > 0L)
        // The boot auto-launch may run again in the new cycle.
        assertFalse(prefs.contains("boot_launch_app_done_boot_elapsed_v3"))
    }

    @Test
    fun accOffPutsTheVehicleToSleepAndAccOnWakesIt() {
        app.sendBroadcast(Intent("com.fenvevia.action.ACC_OFF"))
        shadowOf(Looper.getMainLooper()).idle()
        // The flag is read right after the main looper idles, so the receiver must set it on the
        // main thread.
        assertTrue(AcCoreServiceClient.getInstance().isVehicleSleeping)

        app.sendBroadcast(Intent("com.fenvevia.action.ACC_ON"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AcCoreServiceClient.getInstance().isVehicleSleeping)
    }
}
