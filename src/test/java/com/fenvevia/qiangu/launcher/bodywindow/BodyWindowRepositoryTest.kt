package com.fenvevia.qiangu.launcher.bodywindow

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals

@RunWith(RobolectricTestRunner::class)
class BodyWindowRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun closedCarReadsAllWindowsRoofAndSunshadeThroughTheCore() {
        assertArrayEquals(intArrayOf(0, 0, 0, 0), offMain { BodyWindowRepository.readAllWindowPercents(app) })
        assertEquals(0, offMain { BodyWindowRepository.readMoonRoofPercent(app) })
        assertEquals(0, offMain { BodyWindowRepository.readSunshadePercent(app) })
    }
}
