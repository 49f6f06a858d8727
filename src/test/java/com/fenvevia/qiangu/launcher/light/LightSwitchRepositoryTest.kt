/*
 * Checks that the reading light and the daytime running light each round-trip through their
 * repositories. Every write of on, then off, must report success, and the read that follows must
 * return the value just written. CoreTestHost.startAdbd runs before each test and tearDown after
 * it, so each case gets its own core setup.
 */
package com.fenvevia.qiangu.launcher.light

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
class LightSwitchRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun readingLightSwitchedThroughTheCoreReadsBack() {
        // Reading back after each write, in both directions, catches a read that only ever returns
        // one state. Ending on off also leaves the light switched off.
        assertTrue(offMain { ReadingLightRepository.setOn(app, true) })
        assertEquals(true, offMain { ReadingLightRepository.readOn(app) })
        assertTrue(offMain { ReadingLightRepository.setOn(app, false) })
        assertEquals(false, offMain { ReadingLightRepository.readOn(app) })
    }

    @Test
    fun daytimeLightSwitchedThroughTheCoreReadsBack() {
        assertTrue(offMain { DaytimeLightRepository.setOn(app, true) })
        assertEquals(true, offMain { DaytimeLightRepository.readOn(app) })
        assertTrue(offMain { DaytimeLightRepository.setOn(app, false) })
        assertEquals(false, offMain { DaytimeLightRepository.readOn(app) })
    }
}
