package app.boot

import android.hardware.bydauto.ac.BYDAutoAcDevice
import android.os.Looper
import android.view.View
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The nav bar's climate block after a plain start of an activated car: linked, and ready after each change. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class NavBarClimateStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun climateIsLinkedAtStartAndTakesTwoChanges() {
        // The car's climate is off, set to 22 degrees.
        val car = BYDAutoAcDevice.getInstance(app)
        car.setTemperature(1, 22)
        val bar = ActivatedCarStart.start().navBar!!.rootView!!
        // Linked: the climate engine is connected to the car and its data is ready.
        assertTrue(ActivatedCarStart.waitFor { NavBarAcBridge.isConnected() && NavBarAcBridge.acDataReady })
        fun tap(id: Int) {
            bar.findViewById<View>(id)!!.performClick()
            // The nav bar lets one press through per short interval.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        tap(R.id.acPower)
        assertTrue(ActivatedCarStart.waitFor { car.acState == 1 })
        // Two changes in a row both reach the car (the car's push of the first leaves the block ready).
        tap(R.id.acAction2)
        assertTrue(ActivatedCarStart.waitFor { car.getTemperature(1) == 23 })
        tap(R.id.acAction2)
        assertTrue(ActivatedCarStart.waitFor { car.getTemperature(1) == 24 })
    }
}
