/*
 * Drives the nav bar that the accessibility service shows over other apps. Each test builds the
 * service, calls onServiceConnected through reflection, takes the bar's root view and taps buttons
 * by id. After every tap, two seconds of looper time pass so the bar's press gate lets the next
 * press through. The tests check the global actions the service performed, the rest screen held in
 * ReleaseFlags, and the app list overlay's visibility.
 */
package app.boot

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import app.overlay2.ReleaseFlags
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class NavBarOverlayTest {
    private lateinit var service: LauncherNavBarAccessibilityService
    private lateinit var bar: View

    /**
     * Robolectric's log goes to standard output, so the service's logging shows in the test run.
     */
    init { org.robolectric.shadows.ShadowLog.stream = System.out }

    @Before
    fun showNavBar() {
        // The head unit has been up a while (the button gate measures from the last press).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // Both flags are committed before the service is created, so onServiceConnected reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("system_bar_prefs_v2", true)
            .putBoolean("oem_navbar_enabled", false)
            .commit()
        service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        // onServiceConnected is protected in AccessibilityService, and create() does not call it,
        // so it is invoked through reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        idle()
        // The root view exists only after the connection work has run on the looper. The !! fails
        // the setup if the bar was not built.
        bar = service.navBar!!.rootView!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(id: Int) {
        bar.findViewById<View>(id).performClick()
        // idle runs the work the click posted. The later two-second step lets the gate accept the
        // next tap.
        idle()
        // The nav bar gate lets one press of a button through per short interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun systemButtonsOverAnotherAppGoBackHomeAndToRecents() {
        // Another app comes to the front: the service passes the package on.
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.example.maps"
            className = "com.example.maps.MainActivity"
        }
        // Called directly, as the system would on a window change, so that the service treats maps
        // as the app in front.
        service.onAccessibilityEvent(event)
        idle()

        tap(R.id.nav_item_back)
        tap(R.id.nav_item_home)
        tap(R.id.nav_item_recents)
        // globalActionsPerformed records each performGlobalAction call in order, so the three taps
        // must map one to one onto back, home and recents.
        assertEquals(
            listOf(
                AccessibilityService.GLOBAL_ACTION_BACK,
                AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS,
            ),
            shadowOf(service).globalActionsPerformed,
        )
    }

    @Test
    fun restScreenShowsTheTimeUntilTouched() {
        tap(R.id.nav_item_rest_screen)
        // The rest screen is reached through ReleaseFlags. The !! fails the test if the tap did
        // not create it.
        val rest = ReleaseFlags.overlay!!
        assertTrue(rest.isShowing())
        val texts = listOf(R.id.sysDate, R.id.sysTime).map { rest.rootView!!.findViewById<TextView>(it).text.toString() }
        // The time is compared only to the minute and as a prefix, since either view may show more
        // than HH:mm.
        val now = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        assertTrue(texts.toString(), texts.any { it.startsWith(now) })

        val down = SystemClock.uptimeMillis()
        // A down event followed by an up event 50 ms later at the same point forms one touch.
        rest.rootView!!.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        rest.rootView!!.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // Two seconds on the looper let any delayed dismissal run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(rest.isShowing())
    }

    @Test
    fun appListButtonOpensTheAppListOverTheCurrentApp() {
        val maps = ComponentName("com.example.maps", "com.example.maps.MainActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        tap(R.id.nav_item_apps)
        assertTrue(AppListOverlay.overlayState.isVisible())
        // Back closes the list first; the app below gets no back press.
        tap(R.id.nav_item_back)
        assertFalse(AppListOverlay.overlayState.isVisible())
        // An empty list shows the overlay used up the back tap and no global action reached the
        // system.
        assertEquals(emptyList<Int>(), shadowOf(service).globalActionsPerformed)
    }
}
