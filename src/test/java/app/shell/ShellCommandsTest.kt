package app.shell

import adbd.StandInAdbd
import app.boot.AdbStateNotifier
import app.pip.PipShellHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellCommandsTest {
    @After
    fun stopAdbd() {
        StandInAdbd.stop()
        AdbStateNotifier.enabled.set(false)
    }

    @Test
    fun appShellCommandGoesAsOneCommandThroughTheHeadUnitsAdbd() {
        val app = RuntimeEnvironment.getApplication()
        StandInAdbd.start(app)
        AdbStateNotifier.enabled.set(true)
        PipShellHelper.init(app)
        PipShellHelper.openShellSession()
        assertEquals("adb", PipShellHelper.shellSession)
        val out = PipShellHelper.exec("no_such_tool", 5_000L)
        assertTrue(out, out.contains("not found"))
        assertFalse(PipShellHelper.isStartOk(PipShellHelper.exec("am start -n a/b", 5_000L)))
    }

    @Test
    fun unsafeCommandsAndErrorOutputAreRecognised() {
        assertTrue(ShellCommands.isSafeCommand("am start -n com.example/.Main"))
        assertFalse(ShellCommands.isSafeCommand(""))
        assertFalse(ShellCommands.isSafeCommand("pm list packages; reboot"))
        assertFalse(ShellCommands.isSafeCommand("echo \$(id)"))
        assertFalse(ShellCommands.isSafeCommand("a\nb"))
        assertTrue(ShellCommands.isErrorOutput("Error: Activity class does not exist"))
        assertFalse(ShellCommands.isErrorOutput("Warning: Activity not started, its current task has been brought to the front"))
        assertFalse(ShellCommands.isErrorOutput("  "))
        assertEquals("ab cd", ShellCommands.truncate(5, "ab\ncdefg"))
    }

    @Test
    fun aStackOfAnAppWithALongerNameIsNotTakenForThePackage() {
        val stacks = """
            Stack id=5 bounds=[0,0][1920,720] displayId=0 userId=0
              taskId=12: com.example.maps/com.example.maps.Main bounds=[0,0][1920,720] userId=0 visible=true
            Stack id=6 bounds=[0,0][800,480] displayId=3 userId=0
              taskId=13: com.example/com.example.Main bounds=[0,0][800,480] userId=0 visible=true
        """.trimIndent()
        val found = PipShellHelper.findPackageStacks(stacks, "com.example")
        assertEquals(listOf("6"), found.map { it.stackId })
        assertEquals(listOf("13"), found.single().taskIds)
    }
}
