/*
 * Checks that TyrePressureRepository, started with a core from CoreTestHost, hands snapshots to a
 * UI callback and that readSnapshot returns the same values. The callback is added before
 * ensureStarted so early snapshots are caught. The finally block releases the repository and
 * removes the callback even when an assertion fails.
 */
package com.fenvevia.qiangu.launcher.tyre

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class TyrePressureRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun pressuresReachTheUiFromTheCore() {
        val snapshots = mutableListOf<TyrePressureSnapshot>()
        val callback: (TyrePressureSnapshot) -> Unit = { snapshots += it }
        TyrePressureRepository.addUiCallback(callback)
        TyrePressureRepository.ensureStarted(app)
        try {
            // The test waits for a snapshot with ok set and checks only the last such one, since
            // snapshots without ok may arrive first.
            assertTrue(waitFor { snapshots.any { it.ok } })
            val snapshot = snapshots.last { it.ok }
            assertEquals(0, snapshot.leftFrontKpa)
            assertEquals(0, snapshot.rightRearKpa)
            // The UI's read returns what the core delivered.
            assertEquals(0, TyrePressureRepository.readSnapshot(app).leftFrontKpa)
        } finally {
            TyrePressureRepository.release()
            TyrePressureRepository.removeUiCallback(callback)
        }
    }
}
