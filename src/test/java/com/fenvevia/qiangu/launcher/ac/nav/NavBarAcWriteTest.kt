package com.fenvevia.qiangu.launcher.ac.nav

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavBarAcWriteTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun navBarTemperatureWriteReachesTheCarAndReadsBack() {
        CoreTestHost.startAdbd(app)
        val client = AcCoreServiceClient.getInstance()
        assertTrue(offMain { NavBarAcCoreConnection.ensureConnected(app, client) })
        val results = mutableListOf<String>()
        val callback = object : AcCoreServiceClient.CommandCallback {
            override fun onSuccess(data: JSONObject) { results += "ok" }
            override fun onError(error: String) { results += error }
        }
        NavBarAcWrite.writeSetTemperatureControlMode(client, 0, callback)
        NavBarAcWrite.writeSetTemperature(client, 24, callback)
        assertTrue(waitFor { results.size == 2 })
        assertEquals(listOf("ok", "ok"), results)

        val snapshot = offMain { NavBarAcStateReader.readSnapshot(app, client) }
        assertTrue(snapshot.hasPower())
        assertEquals(24, snapshot.temp)
        // One zone for both seats: the passenger follows the driver.
        assertEquals(24, snapshot.passengerTemp)
        assertEquals(0.0, offMain { client.getOutdoorTemp() }, 0.0)
    }
}
