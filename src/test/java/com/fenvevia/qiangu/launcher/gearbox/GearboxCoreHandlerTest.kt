package com.fenvevia.qiangu.launcher.gearbox

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GearboxCoreHandlerTest {
    @Test
    fun parkedCarReportsGearPAndTheEpbAsParkBrake() {
        val handler = GearboxCoreHandler()
        handler.init(RuntimeEnvironment.getApplication())
        // The car stand-in starts in P with the electronic park brake applied.
        assertEquals(GearboxValues.GEAR_P, handler.handleCommand(GearboxIpc.CMD_GET_CURRENT_GEAR, null).getInt(GearboxIpc.KEY_GEAR))
        assertEquals(GearboxValues.PARK_BRAKE_ON, handler.handleCommand(GearboxIpc.CMD_GET_PARK_BRAKE, null).getInt(GearboxIpc.KEY_PARK_BRAKE))
        val heartbeat = JSONObject().also { handler.enrichHeartbeat(it) }
        assertTrue(heartbeat.getBoolean(GearboxIpc.KEY_READY))
        assertEquals(GearboxValues.GEAR_P, heartbeat.getInt(GearboxIpc.KEY_GEAR))
        handler.release()
    }

    @Test
    fun uninitialisedHandlerAndUnknownCommandFail() {
        val handler = GearboxCoreHandler()
        assertThrows(IllegalStateException::class.java) { handler.handleCommand(GearboxIpc.CMD_GET_CURRENT_GEAR, null) }
        assertFalse(JSONObject().also { handler.enrichHeartbeat(it) }.getBoolean(GearboxIpc.KEY_READY))
        assertEquals(0, handler.buildGearSnapshotJson().length())
        handler.init(RuntimeEnvironment.getApplication())
        assertThrows(IllegalArgumentException::class.java) { handler.handleCommand("getGearRatio", null) }
        handler.release()
    }
}
