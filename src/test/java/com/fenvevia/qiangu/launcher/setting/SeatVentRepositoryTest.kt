/*
 * Checks left seat ventilation through SeatVentRepository: it switches ventilation off, reads the
 * off state, then steps to the next level with cycleNext. CoreTestHost starts the core before each
 * test and tears it down after.
 */
package com.fenvevia.qiangu.launcher.setting

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class SeatVentRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun ventilationCyclesThroughTheCore() {
        assertTrue(offMain { SeatVentRepository.setOn(app, SeatVentSide.LEFT, false) })
        assertEquals(false, offMain { SeatVentRepository.readOn(app, SeatVentSide.LEFT) })
        // The expected level is SeatVentValues.nextLevel(1), so the test expects the cycle to
        // start from level 1 here. The read after it must return the same level.
        val next = offMain { SeatVentRepository.cycleNext(app, SeatVentSide.LEFT) }
        assertEquals(SeatVentValues.nextLevel(1), next)
        assertEquals(next, offMain { SeatVentRepository.readLevel(app, SeatVentSide.LEFT) })
        assertTrue(offMain { SeatVentRepository.setOn(app, SeatVentSide.LEFT, false) })
    }
}
