/*
 * Tests TyreCoreHandler directly, without a core host: reading all wheels or one wheel, the
 * heartbeat flag, argument checks and the state after release. It also tests TyrePushAccumulator,
 * which merges partial pushes and full reads into one snapshot and keeps each wheel's last known
 * value.
 */
package com.fenvevia.qiangu.launcher.tyre

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TyreCoreHandlerTest {
    @Test
    fun allTyresAreReadWithWheelTemperatures() {
        val handler = TyreCoreHandler()
        handler.init(RuntimeEnvironment.getApplication())
        // The car stand-in reports 0 kPa and 0 °C on every wheel.
        val all = handler.handleCommand("getAllTyrePressure", JSONObject())
        // There are eight keys: four pressures and four temperatures, with the temperature keys
        // prefixed by t.
        for (key in listOf("fl", "fr", "rl", "rr", "tfl", "tfr", "trl", "trr")) assertEquals(key, 0, all.getInt(key))
        val one = handler.handleCommand("getTyrePressure", JSONObject().put("area", 2))
        assertEquals(2, one.getInt("area"))
        assertEquals(0, one.getInt("value"))
        assertTrue(JSONObject().also { handler.enrichHeartbeat(it) }.getBoolean("tyreWheelTempReady"))
        handler.release()
    }

    @Test
    fun singleReadNeedsANumericAreaAndAReadyHandler() {
        val handler = TyreCoreHandler()
        handler.init(RuntimeEnvironment.getApplication())
        // A missing area throws IllegalArgumentException and a non-numeric one throws
        // JSONException. After release, any command throws IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { handler.handleCommand("getTyrePressure", JSONObject()) }
        assertThrows(JSONException::class.java) { handler.handleCommand("getTyrePressure", JSONObject().put("area", "front")) }
        handler.release()
        assertThrows(IllegalStateException::class.java) { handler.handleCommand("getAllTyrePressure", null) }
    }

    @Test
    fun pushesMergeByWheelAndKeepLastKnownValues() {
        val acc = TyrePushAccumulator()
        // The first push of 5000 yields no snapshot. The following push of 250 for area 1 is what
        // leftFrontKpa ends up holding.
        assertNull(acc.mergePush(JSONObject("""{"area":1,"value":5000}""")))
        acc.mergePush(JSONObject("""{"area":1,"value":250}"""))
        // Instrument wheel area 1 is the right front tyre.
        val withTemp = acc.mergePush(JSONObject("""{"tempArea":1,"tempValue":31}"""))!!
        assertEquals(250, withTemp.leftFrontKpa)
        assertEquals(31, withTemp.rightFrontTempC)
        // In this read, -1 for rl clears that wheel. Keys absent from the read (fl, tfr) keep
        // their pushed values, 250 and 31, while tfl's 28 replaces its old temperature.
        val read = acc.mergeRead(TyrePressureSnapshot.fromIpcJson(JSONObject("""{"fr":240,"rl":-1,"tfl":28}""")))
        assertEquals(250, read.leftFrontKpa)
        assertEquals(240, read.rightFrontKpa)
        assertNull(read.leftRearKpa)
        assertEquals(28, read.leftFrontTempC)
        assertEquals(31, read.rightFrontTempC)
    }
}
