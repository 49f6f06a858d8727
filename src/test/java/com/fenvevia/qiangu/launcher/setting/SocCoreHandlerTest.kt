/*
 * Drives the core's SoC commands through CoreCommandBridge.sendCommandWithRetry. It sets a mode
 * and a target, then reads both back with CMD_GET_SOC_SETTINGS. CoreTestHost starts the core
 * before each test and tears it down after, and the send helper wraps every call in offMain.
 */
package com.fenvevia.qiangu.launcher.setting

import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SocCoreHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    /**
     * params defaults to null, which serves the get command that takes no parameters.
     */
    private fun send(command: String, params: JSONObject? = null) =
        offMain { CoreCommandBridge.sendCommandWithRetry(app, command, params) }

    @Test
    fun socSaveModeAndTargetAreKeptByTheCoreWithTheTargetClamped() {
        assertTrue(send(SocIpc.CMD_SET_SOC_MODE, JSONObject().put(SocIpc.KEY_MODE, SocValues.MODE_FORCED)).success)
        // 90 % is above what the car keeps in reserve: the core stores the maximum.
        val target = send(SocIpc.CMD_SET_SOC_TARGET, JSONObject().put(SocIpc.KEY_TARGET, 90))
        // The error text is the assertion message, so a refused target shows why it was refused.
        assertTrue(target.error, target.success)
        val settings = send(SocIpc.CMD_GET_SOC_SETTINGS).data!!
        assertEquals(SocValues.MODE_FORCED, settings.getInt(SocIpc.KEY_MODE))
        assertEquals(SocValues.TARGET_MAX, settings.getInt(SocIpc.KEY_TARGET))
        // Switching back to MODE_SMART shows that the stored mode follows each write and does not
        // stay at the first one.
        assertTrue(send(SocIpc.CMD_SET_SOC_MODE, JSONObject().put(SocIpc.KEY_MODE, SocValues.MODE_SMART)).success)
        assertEquals(SocValues.MODE_SMART, send(SocIpc.CMD_GET_SOC_SETTINGS).data!!.getInt(SocIpc.KEY_MODE))
    }
}
