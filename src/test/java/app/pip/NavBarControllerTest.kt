package app.pip

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.launcher.control.LauncherAction
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavBarControllerTest {
    @Test
    fun navBarButtonsOpenSingleAndDualWindowsAndAPickedAppIsKeptForItsSlot() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = LauncherUtils.getPrefs(main)
        val panel = NavBarController.panel

        NavBarController.applyDock(main, DockVisibility.SINGLE, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(panel.isShowing())
        assertEquals("single", prefs.getString("pip_saved_mode", null))
        assertNotNull(panel.primaryPane)
        // An empty window shows the hint to pick an app.
        assertEquals(View.VISIBLE, panel.paneHost!!.findViewById<View>(com.fenvevia.qiangu.launcher.R.id.pip_title).visibility)

        NavBarController.applyDock(main, DockVisibility.DUAL, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DockVisibility.DUAL, panel.mode)
        assertTrue(panel.paneHost is SplitPaneLayout)
        assertEquals(2, (panel.paneHost as ViewGroup).childCount)
        assertNotNull(panel.secondaryPane)
        assertNotNull(panel.tertiaryPane)

        // The slot picker's answer: the app is kept for the left window.
        LauncherAction(main, 5, Slot.LEFT).invoke("com.example.video")
        assertEquals("com.example.video", MotionInjector.slotLink(main, Slot.LEFT))

        // The same button again closes the window.
        NavBarController.applyDock(main, DockVisibility.DUAL, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(panel.isShowing())
        assertNull(panel.paneHost)
        assertEquals("off", prefs.getString("pip_saved_mode", null))
    }
}
