package com.fenvevia.qiangu.launcher.journey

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
class JourneyStatsRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun wantedStatsReachTheUiFromTheCore() {
        val snapshots = mutableListOf<JourneyStatsSnapshot?>()
        val callback: (JourneyStatsSnapshot?) -> Unit = { snapshots += it }
        JourneyStatsRepository.addUiCallback(callback)
        JourneyStatsRepository.setWanted(app, JourneyStatsRepository.Owner.StatusBar, true)
        try {
            assertTrue(waitFor { snapshots.any { it?.hasValue() == true } })
            // A parked car that has not moved: no mileage on this trip.
            assertEquals(0.0, snapshots.last { it?.hasValue() == true }!!.journeyMileageKm!!, 0.0)
        } finally {
            JourneyStatsRepository.setWanted(app, JourneyStatsRepository.Owner.StatusBar, false)
            JourneyStatsRepository.removeUiCallback(callback)
        }
    }
}
