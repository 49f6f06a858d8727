package com.fenvevia.qiangu.launcher.charging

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
class WirelessChargingRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun switchWrittenThroughTheCoreReadsBack() {
        assertTrue(offMain { WirelessChargingRepository.setOn(app, true) })
        assertEquals(true, offMain { WirelessChargingRepository.readOn(app) })
        assertTrue(offMain { WirelessChargingRepository.setOn(app, false) })
        assertEquals(false, offMain { WirelessChargingRepository.readOn(app) })
    }
}
