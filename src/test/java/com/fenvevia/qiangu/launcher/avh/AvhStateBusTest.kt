package com.fenvevia.qiangu.launcher.avh

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.hardware.bydauto.BYDAutoFeatureIds
import android.hardware.bydauto.adas.BYDAutoADASDevice
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class AvhStateBusTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun avhChangeOnTheCarIsPushedThroughTheCoreToListeners() {
        val adas = BYDAutoADASDevice.getInstance(app)
        adas.postEvent(adas.type, BYDAutoFeatureIds.ADAS_AVH_STATE, AvhValues.STATE_OFF, null)
        val changes = mutableListOf<Pair<Int, Int>>()
        val listener = AvhStateBus.StateListener { prev, new -> changes += prev to new }
        AvhStateBus.addListener(listener)
        AvhStateBus.acquire(app)
        try {
            assertTrue(waitFor { AvhStateBus.currentState() == AvhValues.STATE_OFF })
            adas.postEvent(adas.type, BYDAutoFeatureIds.ADAS_AVH_STATE, AvhValues.STATE_STANDBY, null)
            assertTrue(waitFor { (AvhValues.STATE_OFF to AvhValues.STATE_STANDBY) in changes })
        } finally {
            AvhStateBus.release()
            AvhStateBus.removeListener(listener)
            adas.postEvent(adas.type, BYDAutoFeatureIds.ADAS_AVH_STATE, AvhValues.STATE_OFF, null)
        }
    }
}
