package com.fenvevia.qiangu.launcher.ac

import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreCommandBridgeTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun droppedLinkIsRebuiltForTheRetryAndUnknownCommandsFail() {
        CoreTestHost.startAdbd(app)
        val client = AcCoreServiceClient.getInstance()
        assertTrue(offMain { CoreCommandBridge.ensureShellCoreConnected(app) })
        client.disconnect("link lost")

        val gear = offMain { CoreCommandBridge.readCommand(app, "getCurrentGear") }
        assertTrue(gear.error, gear.success)
        assertEquals(1, gear.data!!.getInt("gear"))
        assertTrue(client.isConnected())

        val unknown = offMain { CoreCommandBridge.readCommand(app, "getWarpDrive") }
        assertFalse(unknown.success)
        assertTrue(unknown.error, CoreCommandBridge.isUnknownCommandError(unknown.error))
    }
}
