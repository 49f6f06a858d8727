/*
 * Checks that commands run through the StandInAdbd daemon started in the test, and that the
 * connection probe and execution both fail while it is stopped. The @After hook stops the daemon
 * after every test, so no test leaves it running for the next.
 */
package app.boot

import adbd.StandInAdbd
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdbExecutorTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopAdbd() = StandInAdbd.stop()

    @Test
    fun commandsRunThroughLocalAdbdWithAKeyMadeOnFirstUse() {
        StandInAdbd.start(app)
        // One call runs two commands, and the second names a tool that does not exist. The Result
        // is still a success, and its text carries the shell's "not found" output.
        val result = AdbExecutor.execute(AdbKeyProvider.get(), 0L, 0L, app.filesDir, listOf("true", "no_such_tool"))
        assertTrue(result.isSuccess)
        assertTrue(result.getOrThrow().contains("not found"))
        // The key name is resolved under filesDir, so the first execute must have written the key
        // file there.
        assertTrue(app.filesDir.resolve(AdbKeyProvider.get()).isFile)
        assertTrue(AdbExecutor.isConnected(AdbKeyProvider.get()))
    }

    @Test
    fun noAdbdMeansFailure() {
        // Stops the daemon here as well, so the test does not depend on what an earlier test left
        // running.
        StandInAdbd.stop()
        assertFalse(AdbExecutor.canConnect("other_key"))
        // execute reports the missing daemon through its Result, not by throwing.
        assertTrue(AdbExecutor.execute("other_key", 500L, 1_000L, app.filesDir, listOf("true")).isFailure)
    }
}
