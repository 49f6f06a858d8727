/*
 * Checks that seat heat levels written through SeatHeatRepository are kept apart per side and read
 * back. CoreTestHost starts the core before each test and tears it down after.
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
class SeatHeatRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun levelWrittenThroughTheCoreReadsBackPerSide() {
        // Left gets 3 and right gets 1, so a read that mixed up the sides would fail.
        assertTrue(offMain { SeatHeatRepository.setLevel(app, SeatHeatSide.LEFT, 3) })
        assertTrue(offMain { SeatHeatRepository.setLevel(app, SeatHeatSide.RIGHT, 1) })
        assertEquals(3, offMain { SeatHeatRepository.readLevel(app, SeatHeatSide.LEFT) })
        assertEquals(1, offMain { SeatHeatRepository.readLevel(app, SeatHeatSide.RIGHT) })
        // Left is set back to 1; only the write's result is checked, and nothing reads it
        // afterwards.
        assertTrue(offMain { SeatHeatRepository.setLevel(app, SeatHeatSide.LEFT, 1) })
    }
}
