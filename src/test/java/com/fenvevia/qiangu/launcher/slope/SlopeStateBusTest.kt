/*
 * Checks that SlopeStateBus, once acquired with a core started by CoreTestHost, passes the core's
 * slope to a registered listener. It also checks that getDegrees then returns that slope.
 */
package com.fenvevia.qiangu.launcher.slope

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class SlopeStateBusTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun acquiredBusDeliversTheCoresSlopeToItsListeners() {
        val seen = mutableListOf<Int?>()
        val listener: (Int?) -> Unit = { seen += it }
        // The listener is added before acquire, so a value delivered at acquisition is not missed.
        // The finally block releases the bus and removes the listener even when an assertion
        // fails.
        SlopeStateBus.addListener(listener)
        SlopeStateBus.acquire(app)
        try {
            // The car stand-in stands level.
            assertTrue(waitFor { 0 in seen })
            assertTrue(SlopeStateBus.getDegrees() == 0)
        } finally {
            SlopeStateBus.release()
            SlopeStateBus.removeListener(listener)
        }
    }
}
