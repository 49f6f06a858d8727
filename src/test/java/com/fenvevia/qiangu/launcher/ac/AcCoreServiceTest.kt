/*
 * Creates AcCoreService under Robolectric and checks four things: it is its own singleton, it
 * hands out its binder, it dispatches commands by numeric id through executeRemote, and it stops
 * running on destroy.
 */
package com.fenvevia.qiangu.launcher.ac

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcCoreServiceTest {
    @Test
    fun serviceStartsHostsTheModulesAndAnswersOnItsBinder() {
        val controller = Robolectric.buildService(AcCoreService::class.java).create()
        val core = AcCoreService.getInstance()
        assertSame(controller.get(), core)
        assertTrue(core.isRunning())
        val binder = controller.get().onBind(Intent())
        // onBind returns the same local binder the service keeps, so the calls below go through
        // that object.
        assertSame(core.peekLocalBinder(), binder)

        // CoreCmd.idOf maps a command name to its number; the requestId sent in the request comes
        // back in the reply.
        val gear = JSONObject(AcCoreServiceBinder.executeRemote(binder, CoreCmd.idOf("getCurrentGear"), 0, """{"requestId":"r1"}"""))
        assertTrue(gear.toString(), gear.getBoolean("success"))
        assertEquals("r1", gear.getString("requestId"))
        assertEquals(1, gear.getJSONObject("data").getInt("gear"))
        // A number outside the command table is refused.
        val unknown = JSONObject(AcCoreServiceBinder.executeRemote(binder, 1001, 0, "{}"))
        assertFalse(unknown.getBoolean("success"))
        assertTrue(CoreCommandBridge.isUnknownCommandError(unknown.getString("error")))
        // The launcher's client never takes the core of its own process for the shell core.
        assertFalse(AcCoreServiceClient.hasRemoteBinder())

        controller.destroy()
        // After destroy, the instance reports that it is not running.
        assertFalse(AcCoreService.getInstance().isRunning())
    }
}
