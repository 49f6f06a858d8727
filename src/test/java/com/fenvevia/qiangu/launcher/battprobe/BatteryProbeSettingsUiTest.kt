package com.fenvevia.qiangu.launcher.battprobe

import android.app.Activity
import android.hardware.bydauto.BYDAutoFeatureIds
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatteryProbeSettingsUiTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get().apply { setTheme(R.style.AppTheme) }

    private fun setCells(highMv: Int, lowMv: Int) {
        val statistic = BYDAutoStatisticDevice.getInstance(activity)
        statistic.postEvent(1014, BYDAutoFeatureIds.STATISTIC_HIGHEST_BATTERY_VOLTAGE, highMv, null)
        statistic.postEvent(1014, BYDAutoFeatureIds.STATISTIC_LOWEST_BATTERY_VOLTAGE, lowMv, null)
    }

    /** The views the page looks up in the hub's battery section. */
    private fun detailPage(): LinearLayout {
        val root = LinearLayout(activity)
        val ids = listOf(R.id.batt_probe_soc, R.id.batt_probe_soh, R.id.batt_probe_cell_max, R.id.batt_probe_cell_min,
            R.id.batt_probe_cell_delta, R.id.batt_probe_temp, R.id.batt_probe_v12, R.id.batt_probe_status)
        for (id in ids) root.addView(TextView(activity).apply { this.id = id })
        root.addView(MaterialButton(activity).apply { id = R.id.batt_probe_refresh })
        return root
    }

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun detailPageShowsTheProbeAndItsRefreshButtonFetchesAgain() {
        val root = detailPage()
        val refresh = root.findViewById<MaterialButton>(R.id.batt_probe_refresh)
        val cellMax = root.findViewById<TextView>(R.id.batt_probe_cell_max)
        val status = root.findViewById<TextView>(R.id.batt_probe_status)
        setCells(3412, 3405)
        CoreTestHost.startAdbd(activity)

        BatteryProbeSettingsUi.onShowDetail(root, activity)
        assertTrue(waitFor { refresh.isEnabled })
        assertEquals("3.412V", cellMax.text.toString())
        assertEquals("0.007V", root.findViewById<TextView>(R.id.batt_probe_cell_delta).text.toString())
        // A fetch that ended well does not read as cancelled or failed.
        assertNotEquals(activity.getString(R.string.batt_probe_cancelled), status.text.toString())

        setCells(3420, 3400)
        refresh.performClick()
        assertTrue(waitFor { refresh.isEnabled && cellMax.text.toString() == "3.420V" })

        // After leaving the detail page, its refresh button still loads again.
        BatteryProbeSettingsUi.hideDetail(root)
        setCells(3430, 3400)
        refresh.performClick()
        assertTrue(waitFor { refresh.isEnabled && cellMax.text.toString() == "3.430V" })
    }
}
