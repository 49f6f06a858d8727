package app.rentalor

import android.hardware.bydauto.engine.BYDAutoEngineDevice
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineStateMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = BYDAutoEngineDevice.getInstance(app)

    @After
    fun tearDown() {
        EngineStateMonitor.stop()
        engine.postEvent(engine.type, RPM, 0, null)
        CoreTestHost.tearDown()
    }

    @Test
    fun engineSpeedOfTheCarReachesTheLauncherSnapshot() {
        CoreTestHost.startAdbd(app)
        engine.postEvent(engine.type, RPM, 800, null)
        val seen = mutableListOf<Int>()
        EngineStateMonitor.callbacks.add(SnapshotCallback { rpm, _, _, _, _, _ -> seen += rpm })
        EngineStateMonitor.start(app)
        assertTrue(waitFor { EngineStateMonitor.getSnapshot().rpm == 800 })
        // The engine revs up: the core pushes the change.
        engine.postEvent(engine.type, RPM, 2400, null)
        assertTrue(waitFor { EngineStateMonitor.getSnapshot().rpm == 2400 })
        assertTrue(waitFor { 2400 in seen })
        EngineStateMonitor.callbacks.clear()
    }

    private companion object {
        /** The engine-speed feature of the car's engine device. */
        const val RPM = 339738642
    }
}
