/*
 * Checks PadRotationCoreHandler's command interface. After init, setPadRotation with a value
 * replies with that value, ret 0 and ok true. Without init, the same command replies with ret -1
 * and ok false. An unknown command name throws IllegalArgumentException instead of returning a
 * reply.
 */
package com.fenvevia.qiangu.launcher.padrotation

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
class PadRotationCoreHandlerTest {
    @Test
    fun setPadRotationReachesTheCar() {
        val handler = PadRotationCoreHandler()
        handler.init(RuntimeEnvironment.getApplication())
        val reply = handler.handleCommand("setPadRotation", JSONObject().put("value", 1))
        assertEquals(1, reply.getInt("value"))
        assertEquals(0, reply.getInt("ret"))
        assertTrue(reply.getBoolean("ok"))
        // A call with null params still replies, here with value 2 rather than the 1 that was just
        // set.
        assertEquals(2, handler.handleCommand("setPadRotation", null).getInt("value"))
    }

    @Test
    fun withoutInitOrWithAnUnknownCommandItFails() {
        val handler = PadRotationCoreHandler()
        val reply = handler.handleCommand("setPadRotation", JSONObject().put("value", 1))
        assertEquals(-1, reply.getInt("ret"))
        assertFalse(reply.getBoolean("ok"))
        // The unknown command throws even though the handler was never initialised.
        assertThrows(IllegalArgumentException::class.java) { handler.handleCommand("getPadRotation", null) }
    }
}
