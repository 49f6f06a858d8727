package com.fenvevia.qiangu.launcher.bodywork

import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BodyworkCoreHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = BYDAutoBodyworkDevice.getInstance(app)
    private val handler = BodyworkCoreHandler()
    private val pushed = ArrayList<Pair<String, JSONObject>>()

    @Before
    fun start() {
        for (area in 1..4) device.setDoorState("$area,0")
        device.setTrunkState("0")
        BodyworkCoreNotifications.wirePush(handler) { method, params -> pushed.add(method to params) }
        handler.init(app)
    }

    @After
    fun stop() = handler.release()

    @Test
    fun openTrunkOpensItAndPushesTheChange() {
        assertEquals(5, pushed.size)
        assertTrue(pushed.none { it.second.getBoolean("fromCallback") })
        pushed.clear()
        assertTrue(handler.handleCommand("openTrunk", JSONObject()).getBoolean("ok"))
        assertEquals("trunkChanged", pushed.single().first)
        assertTrue(pushed.single().second.getBoolean("on"))
        assertTrue(pushed.single().second.getBoolean("fromCallback"))
        val read = handler.handleCommand("getTrunkState", JSONObject())
        assertEquals(1, read.getInt("state"))
        assertTrue(read.getBoolean("on"))
        assertTrue(handler.handleCommand("closeTrunk", JSONObject()).getBoolean("ok"))
        assertEquals(0, handler.handleCommand("getTrunkState", JSONObject()).getInt("state"))
    }

    @Test
    fun doorOpenedOnTheCarIsPushedUntilRelease() {
        pushed.clear()
        device.setDoorState("3,1")
        assertEquals("leftRearDoorChanged", pushed.single().first)
        assertEquals(1, pushed.single().second.getInt("state"))
        assertEquals(1, handler.handleCommand("getLeftRearDoorState", null).getInt("state"))
        assertThrows(IllegalArgumentException::class.java) { handler.handleCommand("openDoor", null) }
        handler.release()
        device.setDoorState("3,0")
        assertEquals(1, pushed.size)
        assertFalse(JSONObject().also { handler.enrichHeartbeat(it) }.getBoolean("bodyworkReady"))
        assertThrows(IllegalStateException::class.java) { handler.handleCommand("getTrunkState", null) }
    }
}
