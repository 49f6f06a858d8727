/*
 * Starts the desktop against CoreTestHost, whose adbd is started before each test and torn down
 * after it, and checks the journey card's mileage. The wait skips the empty and placeholder texts,
 * so the assert sees the value read from the core, formatted as 0.0 for a car that has not moved.
 */
package app.launcher.ui

import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JourneyCardControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun journeyCardShowsTheTripReadFromTheCore() {
        val activity = DesktopIdle.start()
        val mileage = activity.findViewById<TextView>(R.id.stat_journey_mileage_value)
        // A parked car that has not moved on this trip.
        assertTrue(waitFor { mileage.text.toString() != "" && mileage.text.toString() != activity.getString(R.string.journey_stats_placeholder) })
        assertEquals(activity.getString(R.string.journey_stats_mileage_format, "0.0"), mileage.text.toString())
    }
}
