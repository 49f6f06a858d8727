package com.fenvevia.qiangu.launcher.gearbox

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
class GearboxStateBusTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun displayListenerGetsTheGearReadFromTheCore() {
        val gears = mutableListOf<Int>()
        val listener = object : GearboxStateBus.DisplayListener {
            override fun onGear(gear: Int) { gears += gear }
        }
        GearboxStateBus.addDisplayListener(listener)
        GearboxStateBus.acquire(app)
        try {
            assertTrue(waitFor { GearboxValues.GEAR_P in gears })
            assertEquals(GearboxValues.GEAR_P, GearboxStateBus.currentGear())
        } finally {
            GearboxStateBus.release()
            GearboxStateBus.removeDisplayListener(listener)
        }
    }
}
