package app.pip

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.launcher.ui.PopupController
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class NavBarPipButtonTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun navBarWindowButtonOpensTheWindowWhenTheLauncherComesBackAndItsHintPutsAnAppInIt() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("system_bar_prefs_v2", true)
            .putBoolean("oem_navbar_enabled", false)
            .putBoolean("pip_pick_all_apps", true)
            .commit()
        val video = ComponentName("com.example.video", "com.example.video.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(video)
        shadowOf(app.packageManager).addIntentFilterForActivity(video, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val desktop = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        idle()

        // Over another app, the nav bar's single-window button asks for the window and brings the launcher up.
        desktop.pause()
        service.navBar!!.rootView!!.findViewById<View>(2131296477).performClick()
        idle()
        assertEquals(DockVisibility.SINGLE, NavBarController.pendingMode)
        desktop.resume()
        idle()
        val panel = NavBarController.panel
        assertTrue(panel.isShowing())
        assertEquals(DockVisibility.SINGLE, panel.mode)
        assertNull(NavBarController.pendingMode)

        // The empty window's hint opens the app picker; the picked app is kept for the window.
        panel.paneHost!!.findViewById<View>(R.id.pip_title).performClick()
        AppListLoader.executor.submit {}.get(10, TimeUnit.SECONDS)
        idle()
        val rows = (PopupController.currentPromptDialog!!.binder!!.contentView as ViewGroup).getChildAt(0) as ViewGroup
        val row = (0 until rows.childCount).map { rows.getChildAt(it) as ViewGroup }
            .first { ((it.getChildAt(1) as TextView).text.toString()).contains("video", ignoreCase = true) }
        row.performClick()
        idle()
        assertEquals("com.example.video", MotionInjector.slotLink(desktop.get(), Slot.SINGLE))
    }
}
