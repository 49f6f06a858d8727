/*
 * Checks that values pushed from worker threads reach the tyre and journey cards, and that every
 * resulting text change happens on the main looper. Each test stores vehicle_control_applied,
 * starts the desktop and waits until the hub reports the channel active. It then attaches a thread
 * watcher and fires the push through offMain. CoreTestHost.startAdbd runs before each test and
 * tearDown runs after it.
 */
package app.launcher.ui

import android.hardware.bydauto.tyre.BYDAutoTyreDevice
import android.os.Looper
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import com.fenvevia.qiangu.launcher.journey.JourneyStatsSnapshot
import com.fenvevia.qiangu.launcher.vehicle.VehiclePushFirstHub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The tyre and journey cards take the car's pushes, which arrive on the car's threads. */
@RunWith(RobolectricTestRunner::class)
class CardPushThreadTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun tyreCardShowsAPressureTheCarMeasures() {
        // Stored before the desktop is built, so the started desktop sees it.
        DesktopIdle.prefs().edit().putBoolean("vehicle_control_applied", true).commit()
        val activity = DesktopIdle.start()
        val frontLeft = activity.binding().textTen
        // The pressure_with_unit string filled with 250, the value pushed below for tyre 1.
        val expected = activity.getString(R.string.pressure_with_unit, 250)
        // The car measures the tyre on its own thread; the core pushes it to the launcher.
        assertTrue(waitFor { VehiclePushFirstHub.isChannelActive("tyre") })
        // The watcher is attached only after the channel is active, so text written during
        // start-up is not recorded.
        val onMain = watchThreads(frontLeft)
        offMain { BYDAutoTyreDevice.getInstance(app).setTyrePressureValue(1, 250) }
        // The current text serves as the failure message, so a mismatch shows what the card
        // actually displayed.
        assertTrue(frontLeft.text.toString(), waitFor { frontLeft.text.toString() == expected })
        // distinct() collapses the recorded flags, so listOf(true) matches only if at least one
        // change happened and every change ran on the main looper. An empty list would fail.
        assertEquals(listOf(true), onMain.distinct())
    }

    @Test
    fun journeyCardShowsATripPushedByTheCore() {
        DesktopIdle.prefs().edit().putBoolean("vehicle_control_applied", true).commit()
        val activity = DesktopIdle.start()
        val mileage = activity.findViewById<TextView>(R.id.stat_journey_mileage_value)!!
        assertTrue(waitFor { VehiclePushFirstHub.isChannelActive("journeyStats") })
        // The core's push arrives off the main thread.
        val onMain = watchThreads(mileage)
        // Calls the hub's notification entry directly with a JSON body, so the journey channel's
        // handling is exercised without a device.
        offMain { VehiclePushFirstHub.onNotification("journeyStatsChanged", JSONObject().put("journeyMileageKm", 12.5)) }
        // Formatting through JourneyStatsSnapshot.formatMileage keeps the expected text in step
        // with the card's own number format for 12.5 km.
        val expected = activity.getString(R.string.journey_stats_mileage_format, JourneyStatsSnapshot.formatMileage(12.5))
        assertTrue(mileage.text.toString(), waitFor { mileage.text.toString() == expected })
        assertEquals(listOf(true), onMain.distinct())
    }

    /** For each later text change of [view]: whether it was made on the main thread (views are written there only). */
    private fun watchThreads(view: TextView): MutableList<Boolean> {
        // A copy-on-write list, because afterTextChanged may add to it while the test thread reads
        // it.
        val onMain = java.util.concurrent.CopyOnWriteArrayList<Boolean>()
        view.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: android.text.Editable?) {
                // A thread with no looper gives null, which counts as false.
                onMain += Looper.myLooper() == Looper.getMainLooper()
            }
        })
        return onMain
    }
}
