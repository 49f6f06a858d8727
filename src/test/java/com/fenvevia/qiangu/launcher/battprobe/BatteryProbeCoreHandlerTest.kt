package com.fenvevia.qiangu.launcher.battprobe

import android.hardware.bydauto.BYDAutoFeatureIds
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Off the head unit the autoservice shell call finds no service, so cell voltages come from the SDK.
@RunWith(RobolectricTestRunner::class)
class BatteryProbeCoreHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val handler = BatteryProbeCoreHandler()

    private fun setCells(highMv: Int, lowMv: Int) {
        val statistic = BYDAutoStatisticDevice.getInstance(app)
        statistic.postEvent(1014, BYDAutoFeatureIds.STATISTIC_HIGHEST_BATTERY_VOLTAGE, highMv, null)
        statistic.postEvent(1014, BYDAutoFeatureIds.STATISTIC_LOWEST_BATTERY_VOLTAGE, lowMv, null)
    }

    @After
    fun release() = handler.releaseAll()

    @Test
    fun cellPartReadsTheCarsCellVoltages() {
        setCells(3412, 3405)
        handler.init(app)
        val cell = handler.handleCommand("getBatteryProbe", JSONObject("""{"part":"cell"}"""))
        assertEquals(3.412, cell.getDouble("cellMaxV"), 1e-9)
        assertEquals(3.405, cell.getDouble("cellMinV"), 1e-9)
        assertEquals(0.007, cell.getDouble("cellDeltaV"), 1e-9)
        assertEquals("电芯=SDK反射", cell.getString("sources"))
    }

    @Test
    fun implausibleVoltageIsDroppedAndBadRequestsFail() {
        setCells(6000, 3405)
        handler.init(app)
        val cell = handler.handleCommand("getBatteryProbe", JSONObject("""{"part":"cell"}"""))
        assertFalse(cell.has("cellMaxV"))
        assertFalse(cell.has("cellDeltaV"))
        assertEquals("电芯=SDK反射(不全)", cell.getString("sources"))
        for ((cmd, part) in listOf("getBattery" to "cell", "getBatteryProbe" to "fuel")) {
            assertThrows(IllegalArgumentException::class.java) { handler.handleCommand(cmd, JSONObject().put("part", part)) }
        }
        handler.releaseAll()
        assertEquals(0, handler.handleCommand("getBatteryProbe", null).length())
        assertFalse(JSONObject().also { handler.enrichHeartbeat(it) }.getBoolean("batteryProbeReady"))
    }
}
