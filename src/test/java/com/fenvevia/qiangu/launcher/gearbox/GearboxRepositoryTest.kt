package com.fenvevia.qiangu.launcher.gearbox

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals

@RunWith(RobolectricTestRunner::class)
class GearboxRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun parkedCarReadsGearPThroughTheCore() {
        assertEquals(GearboxValues.GEAR_P, offMain { GearboxRepository.readCurrentGear(app) })
    }
}
