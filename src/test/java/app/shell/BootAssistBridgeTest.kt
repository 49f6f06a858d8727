package app.shell

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BootAssistBridgeTest {
    @Test
    fun withoutTheVehicleCoreNothingIsSentAndTheAdbFallbackIsAskedFor() {
        val outcome = BootAssistBridge.probe(RuntimeEnvironment.getApplication(), true, true)
        assertSame(Outcome.Skipped, outcome)
        assertTrue(BootAssistBridge.needsAdbFallback(outcome))
        assertSame(Outcome.Skipped, BootAssistBridge.launchApp("com.example.music", null))
        assertSame(Outcome.Skipped, BootAssistBridge.setAccessibility("a/b", null, true))
        assertTrue(BootAssistBridge.needsAdbFallback(Fail("core fail")))
        assertTrue(BootAssistBridge.needsAdbFallback(Outcome.UnknownCommand))
        assertFalse(BootAssistBridge.needsAdbFallback(Outcome.Granted))
        assertFalse(BootAssistBridge.needsAdbFallback(Outcome.Success))
    }
}
