/*
 * Tests Pm2p5CoreHandler directly. After init, getPm2p5Value returns both the indoor and the
 * outdoor reading, and enrichHeartbeat adds ready and listener-registered flags to a JSON object
 * it is given. Before init, any command throws IllegalStateException; after init, an unknown
 * command throws IllegalArgumentException. Each test calls release once it is done.
 */
package com.fenvevia.qiangu.launcher.pm2p5

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Pm2p5CoreHandlerTest {
    @Test
    fun getPm2p5ValueReadsBothSensors() {
        val handler = Pm2p5CoreHandler()
        handler.init(RuntimeEnvironment.getApplication())
        val reply = handler.handleCommand("getPm2p5Value", JSONObject())
        // The car stand-in's sensors both report 0 µg/m³.
        assertEquals(0, reply.getInt("indoor"))
        assertEquals(0, reply.getInt("outdoor"))
        // enrichHeartbeat writes into the object it is passed rather than returning a new one.
        val heartbeat = JSONObject().also { handler.enrichHeartbeat(it) }
        assertTrue(heartbeat.getBoolean("pm2p5Ready"))
        assertTrue(heartbeat.getBoolean("pm2p5ListenerRegistered"))
        handler.release()
    }

    @Test
    fun unknownCommandAndUninitialisedHandlerFail() {
        val handler = Pm2p5CoreHandler()
        // The uninitialised check comes first: this command is known, and it still throws.
        assertThrows(IllegalStateException::class.java) { handler.handleCommand("getPm2p5Value", null) }
        handler.init(RuntimeEnvironment.getApplication())
        assertThrows(IllegalArgumentException::class.java) { handler.handleCommand("getPm10Value", null) }
        handler.release()
    }
}
