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
}
