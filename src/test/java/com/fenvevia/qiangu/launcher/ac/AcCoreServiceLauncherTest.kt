/*
 * Starts local adbd through CoreTestHost, asks AcCoreServiceLauncher to bring up the core, and
 * drives it through the AcCoreServiceClient singleton. The test covers connection, commands with 3
 * s timeouts, pushed events collected by a listener, and heartbeat data. CoreTestHost.tearDown
 * runs after each test.
 */
package com.fenvevia.qiangu.launcher.ac

import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AcCoreServiceLauncherTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun coreStartedOverLocalAdbAnswersCommandsAndPushesEvents() {
        CoreTestHost.startAdbd(app)
        val client = AcCoreServiceClient.getInstance()
        val events = mutableListOf<String>()
        client.addNotificationListener(object : AcCoreServiceClient.Listener {
            override fun onConnectionChanged(connected: Boolean) {}
            override fun onNotification(event: String, data: JSONObject) { events += event }
        })

        // Called with no core running, ensureCoreAvailable returns false; the client connection is
        // then awaited separately with waitFor.
        assertFalse(AcCoreServiceLauncher.ensureCoreAvailable(app))
        assertTrue("client connects to the started core", waitFor { client.isConnected() })
        assertTrue(AcCoreServiceLauncher.isUsableCoreUp())

        // A command reaches the climate handler and the car; the handler's push comes back.
        assertTrue(client.sendCommand("stopAc", null, 3_000L).success)
        val start = client.sendCommand("startAc", null, 3_000L)
        assertTrue(start.error, start.success)
        assertTrue(waitFor { "acStarted" in events })
        val power = client.sendCommand("getAcPower", null, 3_000L)
        assertTrue(power.error, power.success)
        // After startAc, the power state reads back as 1.
        assertEquals(1, power.data!!.getInt("state"))
        assertTrue(client.sendCommand("stopAc", null, 3_000L).success)
        // Every module comes up in the core.
        assertTrue(waitFor { client.sendCommand("heartbeat", null, 3_000L).data!!.getBoolean("vehicleModulesDone") })
        assertFalse(client.sendCommand("heartbeat", null, 3_000L).data!!.getString("vehicleInitLog").contains("没起来"))
    }
}
