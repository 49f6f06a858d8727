/*
 * Checks that the traffic-light countdown overlay appears only when the accessibility service
 * instance is set, GPS is enabled and fine location is granted, and that turning the controller
 * off removes it. The test switches TrafficLightController on and off with setActive and reads its
 * static view. Robolectric's location and looper shadows supply a fix and advance time. The
 * controller and the service instance are static, so tearDown switches the controller off and
 * clears the instance before the next test.
 */
package app.trafficlight

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrafficLightControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        TrafficLightController.setActive(app, false)
        LauncherNavBarAccessibilityService.instance = null
    }

    @Test
    fun enablingShowsTheCountdownWindowOnlyWithLocationAndDisablingRemovesIt() {
        // The accessibility service that owns overlay windows is connected.
        LauncherNavBarAccessibilityService.instance =
            Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // Without the location permission nothing runs.
        TrafficLightController.setActive(app, true)
        // A refused start leaves view null, and the same call is made again after the permission
        // is granted, so setActive must be callable again after it declines to start.
        assertNull(TrafficLightController.view)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TrafficLightController.setActive(app, true)
        val overlay = TrafficLightController.view
        assertNotNull(overlay)
        // A fix arrives; the light SDK has no data for it yet, so the window keeps its status line.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2; longitude = 121.5; time = System.currentTimeMillis()
        })
        // Three seconds of main-looper time lets any delayed work queued by the fix run before the
        // status line is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, overlay!!.statusText!!.visibility)
        assertEquals(app.getString(R.string.traffic_light_status_loading), overlay.statusText!!.text.toString())

        TrafficLightController.setActive(app, false)
        assertNull(TrafficLightController.view)
    }
}
