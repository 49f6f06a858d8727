package com.fenvevia.qiangu.launcher.audio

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
class AudioCoreHandlerTest {
    private fun bands(reply: JSONObject) = reply.getJSONArray("bands").let { a -> (0 until a.length()).map { a.getInt(it) } }

    @Test
    fun setEqualizerReachesTheDeviceAndReadsBack() {
        val handler = AudioCoreHandler()
        handler.init(RuntimeEnvironment.getApplication())
        val set = handler.handleCommand("setOemEqualizer", JSONObject("""{"bands":[20,10,15,25,1]}"""))
        assertEquals(listOf(20, 10, 15, 25, 1), bands(set))
        assertTrue(set.getBoolean("enabled"))
        assertEquals(listOf(20, 10, 15, 25, 1), bands(handler.handleCommand("getOemEqualizer", null)))
        val heartbeat = JSONObject().also { handler.enrichHeartbeat(it) }
        assertTrue(heartbeat.getBoolean("audioReady"))
        assertFalse(heartbeat.has("audioInitError"))
        handler.release()
    }

    @Test
    fun gainsAreClampedDisablingFlattensAndBadCallsFail() {
        val handler = AudioCoreHandler()
        handler.init(RuntimeEnvironment.getApplication())
        val clamped = handler.handleCommand("setOemEqualizer", JSONObject("""{"bands":[40,0,"x",12,13,99]}"""))
        assertEquals(listOf(30, 1, 15, 12, 13), bands(clamped))
        val off = handler.handleCommand("setOemEqualizer", JSONObject("""{"enabled":false,"bands":[5,5,5,5,5]}"""))
        assertEquals(listOf(15, 15, 15, 15, 15), bands(off))
        assertFalse(off.getBoolean("enabled"))
        assertThrows(IllegalArgumentException::class.java) { handler.handleCommand("setVolume", JSONObject()) }
        handler.release()
        assertThrows(IllegalStateException::class.java) { handler.handleCommand("getOemEqualizer", null) }
    }
}
