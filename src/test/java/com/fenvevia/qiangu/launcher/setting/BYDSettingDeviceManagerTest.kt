/*
 * Tests BYDSettingDeviceManager against the BYDAutoSettingDevice singleton, which the test also
 * writes and reads directly to set up and check the car side. It covers seat heating written by
 * one manager and read by a new one, and the SOC target, which is clamped and reported to a
 * listener until release. It also covers the recorder state when both device fields are null.
 */
package com.fenvevia.qiangu.launcher.setting

import android.hardware.bydauto.setting.BYDAutoSettingDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BYDSettingDeviceManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = BYDAutoSettingDevice.getInstance(app)

    @Test
    fun seatHeatIsWrittenToTheCarAndReadBackByANewManager() {
        // Seat 2 starts at level 0, so the 3 read back later can only come from the manager.
        device.setSeatHeatingState(2, 0)
        val manager = BYDSettingDeviceManager(app)
        assertTrue(manager.setSeatHeatLevel(2, 3))
        assertEquals(3, device.getSeatHeatingState(2))
        manager.release()
        val fresh = BYDSettingDeviceManager(app)
        assertEquals(3, fresh.getSeatHeatLevel(2))
        fresh.release()
    }

    @Test
    fun socTargetIsClampedAndCarChangesReachTheListener() {
        device.setSOCTarget(50)
        val manager = BYDSettingDeviceManager(app)
        val heard = ArrayList<Pair<Int, Boolean>>()
        manager.setSocTargetListener { target, fromDevice -> heard.add(target to fromDevice) }
        assertTrue(manager.setSocTarget(90))
        // A requested 90 is stored as 70, and a car-side 10 reads back as 25: the manager keeps
        // the target within 25 to 70.
        assertEquals(70, device.getSOCTarget())
        device.setSOCTarget(10)
        assertEquals(25, manager.getSocTarget())
        // Both changes arrive flagged true, the manager's own write included.
        assertEquals(listOf(70 to true, 25 to true), heard)
        manager.release()
        device.setSOCTarget(40)
        // After release, a car-side change no longer reaches the listener.
        assertEquals(2, heard.size)
    }

    @Test
    fun recorderStateWithNoReadableSourceIsNotRecording() {
        val manager = BYDSettingDeviceManager(app)
        manager.release()
        // A car without the setting and instrument devices: every recorder read fails.
        for (name in listOf("device", "instrument")) {
            // Uses reflection to set the private fields named device and instrument to null on the
            // released manager.
            BYDSettingDeviceManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(manager, null)
        }
        assertFalse(manager.isDrivingRecorderRecording())
    }
}
