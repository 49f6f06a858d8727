/*
 * Checks that Pm2p5StateBus, once acquired, delivers indoor and outdoor readings to its listeners
 * and keeps them for its getters. The listener is added before acquire so that pairs sent after
 * acquiring reach it. release and removeListener run in finally, so a failed wait still leaves no
 * listener behind for later tests.
 */
package com.fenvevia.qiangu.launcher.pm2p5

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
class Pm2p5StateBusTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun acquiredBusReadsIndoorAndOutdoorFromTheCore() {
        val seen = mutableListOf<Pair<Int?, Int?>>()
        val listener: (Int?, Int?) -> Unit = { i, o -> seen += i to o }
        Pm2p5StateBus.addListener(listener)
        Pm2p5StateBus.acquire(app)
        try {
            // The pair (0, 0) only has to appear somewhere among the pairs heard, not necessarily
            // as the last one.
            assertTrue(waitFor { (0 to 0) in seen })
            assertEquals(0, Pm2p5StateBus.getIndoor())
            assertEquals(0, Pm2p5StateBus.getOutdoor())
        } finally {
            Pm2p5StateBus.release()
            Pm2p5StateBus.removeListener(listener)
        }
    }
}
