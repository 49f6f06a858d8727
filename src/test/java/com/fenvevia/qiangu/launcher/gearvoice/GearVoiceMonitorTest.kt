package com.fenvevia.qiangu.launcher.gearvoice

import android.hardware.bydauto.BYDAutoFeatureIds
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus
import com.fenvevia.qiangu.launcher.gearbox.GearboxValues
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Collections

// Each cue has a custom sound file, so the file a player opens tells which cue the code picked.
@RunWith(RobolectricTestRunner::class)
class GearVoiceMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val played = Collections.synchronizedList(mutableListOf<DataSource>())
    private val gearbox = BYDAutoGearboxDevice.getInstance(app)

    private fun sound(name: String): DataSource =
        DataSource.toDataSource(File(File(app.filesDir, "custom_sounds"), "$name.mp3").apply {
            parentFile!!.mkdirs()
            if (!exists()) writeBytes(byteArrayOf(1, 2, 3))
        }.absolutePath)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun shiftingToReverseAndParkPlaysThatGearsVoice() {
        val (p, r, d, parkOff) = listOf("gear_p", "gear_r", "gear_d", "park_off").map { sound(it) }
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(50, 0) }
        CoreTestHost.startAdbd(app)
        GearVoiceModule.setGearAnnounceEnabled(app, true)
        // The gear the car stands in is the baseline: nothing is announced for it.
        assertTrue(waitFor { GearboxStateBus.currentGear() == GearboxValues.GEAR_P })

        gearbox.postEvent(1004, BYDAutoFeatureIds.GEARBOX_AUTO_MODE_TYPE, 2, null)
        assertTrue(waitFor { r in played })
        gearbox.postEvent(1004, BYDAutoFeatureIds.GEARBOX_AUTO_MODE_TYPE, 1, null)
        assertTrue(waitFor { p in played })

        // With only the park-brake voice on, a shift stays silent and the released brake is told.
        GearVoiceModule.setParkAnnounceEnabled(app, true)
        GearVoiceModule.setGearAnnounceEnabled(app, false)
        gearbox.postEvent(1004, BYDAutoFeatureIds.GEARBOX_AUTO_MODE_TYPE, 4, null)
        gearbox.postEvent(1004, BYDAutoFeatureIds.GEARBOX_PARK_BRAKE_SWITCH, 0, null)
        assertTrue(waitFor { parkOff in played })
        assertFalse(d in played)
    }
}
