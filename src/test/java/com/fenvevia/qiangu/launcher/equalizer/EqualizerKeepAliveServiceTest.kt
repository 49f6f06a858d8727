package com.fenvevia.qiangu.launcher.equalizer

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EqualizerKeepAliveServiceTest {
    @Test
    fun stopsItselfWhileTheEqualizerIsOff() {
        val service = Robolectric.buildService(EqualizerKeepAliveService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
