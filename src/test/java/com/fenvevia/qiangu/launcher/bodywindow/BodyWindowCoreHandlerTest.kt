package com.fenvevia.qiangu.launcher.bodywindow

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
class BodyWindowCoreHandlerTest {
    private val handler = BodyWindowCoreHandler().apply { init(RuntimeEnvironment.getApplication()) }

    private fun call(cmd: String, args: String = "{}") = handler.handleCommand(cmd, JSONObject(args))

    @Test
    fun oneWindowIsMovedAndReadBack() {
        assertTrue(call("setOneWindowState", """{"window":2,"state":4}""").getBoolean("ok"))
        val read = call("getOneWindowState", """{"window":2}""")
        assertEquals(4, read.getInt("state"))
        assertEquals(50, read.getInt("percent"))
        assertTrue(JSONObject().also { handler.enrichHeartbeat(it) }.getBoolean("bodyWindowReady"))
    }

    @Test
    fun closingTheSunshadeClosesAnOpenRoofFirst() {
        assertTrue(call("setMoonRoofOpen").getBoolean("ok"))
        assertTrue(call("setSunshadeOpen").getBoolean("ok"))
        val close = call("setSunshadeClose")
        assertTrue(close.getBoolean("ok"))
        assertTrue(close.getBoolean("closedMoonRoofFirst"))
        assertEquals(0, call("getMoonRoofOpenPercent").getInt("percent"))
        assertEquals(0, call("getSunshadeOpenPercent").getInt("percent"))
        assertFalse(call("setSunshadeClose").has("closedMoonRoofFirst"))
    }

    @Test
    fun badWindowUnknownCommandAndReleasedHandlerAreRefused() {
        val bad = call("setOneWindowState", """{"window":4,"state":1}""")
        assertFalse(bad.getBoolean("ok"))
        assertTrue(bad.has("detail"))
        assertThrows(IllegalArgumentException::class.java) { call("setDoorOpen") }
        handler.release()
        assertThrows(IllegalStateException::class.java) { call("getAllWindowsState") }
    }
}
