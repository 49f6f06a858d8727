package app.pip

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.cards.DesktopCardType
import app.launcher.control.LauncherAction
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class NavBarControllerTest {
    private fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 200f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun navBarButtonsOpenSingleAndDualWindowsAndAPickedAppIsKeptForItsSlot() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = LauncherUtils.getPrefs(main)
        val panel = NavBarController.panel

        val musicCard = main.findViewById<View>(DesktopCardType.MUSIC.viewId)
        val cardParent = musicCard.parent
        // A compact hub tile pinned to the rail as well; it gets the dock's look there.
        prefs.edit().putBoolean("pip_rail_hub_top_hub_tile_range_visible", true).commit()
        val rangeTile = main.findViewById<View>(com.fenvevia.qiangu.launcher.R.id.top_hub_tile_range)
        val rangeLook = listOf(rangeTile.paddingTop, rangeTile.paddingLeft, rangeTile.background)
        NavBarController.applyDock(main, DockVisibility.SINGLE, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(panel.isShowing())
        assertEquals("single", prefs.getString("pip_saved_mode", null))
        assertNotNull(panel.primaryPane)
        // An empty window shows the hint to pick an app.
        assertEquals(View.VISIBLE, panel.paneHost!!.findViewById<View>(com.fenvevia.qiangu.launcher.R.id.pip_title).visibility)
        // The music card moves into the dock rail beside the window.
        assertTrue(DockManager.isDocked(musicCard))
        assertTrue(DockManager.isDocked(rangeTile))
        assertNotEquals(rangeLook, listOf(rangeTile.paddingTop, rangeTile.paddingLeft, rangeTile.background))

        // With an app saved for the window and set to start by itself, the window's surface
        // coming up makes a virtual display and starts the app on it.
        val video = ComponentName("com.example.video", "com.example.video.MainActivity")
        shadowOf(main.packageManager).addActivityIfNotPresent(video)
        shadowOf(main.packageManager).addIntentFilterForActivity(video, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        MotionInjector.setSlotLink(main, Slot.SINGLE, "com.example.video")
        MotionInjector.setActive(main, Slot.SINGLE, true)
        panel.primaryPane!!.onSurfaceTextureAvailable(SurfaceTexture(0), 800, 480)
        shadowOf(Looper.getMainLooper()).idle()
        val pipDisplay = main.getSystemService(DisplayManager::class.java).displays.firstOrNull { it.name == "qg-pip-single" }
        assertNotNull(pipDisplay)
        var options: android.os.Bundle? = null
        for (i in 0 until 60) {
            ShadowLooper.idleMainLooper()
            val next = shadowOf(main.application).nextStartedActivityForResult
            if (next == null) {
                Thread.sleep(50)
                continue
            }
            if (next.intent.component?.packageName == "com.example.video") {
                options = next.options
                break
            }
        }
        assertEquals(pipDisplay!!.displayId, ActivityOptions.fromBundle(options!!).launchDisplayId)
        // The started launch is the window's: its opening label goes and taps reach the app.
        ShadowLooper.idleMainLooper()
        assertTrue(panel.primaryPane!!.launched)

        // The window's menu: a higher density is kept for the slot and applied to its display,
        // "+" adds a second of start delay and the finger tile switches the auto start off.
        panel.paneHost!!.findViewById<View>(com.fenvevia.qiangu.launcher.R.id.pip_action).performClick()
        val menu = MotionInjector.popupWindow!!.contentView
        fun tile(text: String): View {
            val found = ArrayList<View>()
            menu.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            return found.first { (it as android.widget.TextView).text.toString() == text }
        }
        tile("240").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(240, prefs.getInt("pip_dpi_single", 0))
        val metrics = android.util.DisplayMetrics()
        main.getSystemService(DisplayManager::class.java).getDisplay(pipDisplay.displayId).getMetrics(metrics)
        assertEquals(240, metrics.densityDpi)
        tile("+").performClick()
        assertEquals(1, MotionInjector.getCount(main, Slot.SINGLE))
        tile(main.getString(com.fenvevia.qiangu.launcher.R.string.pip_title_finger_single)).performClick()
        assertFalse(MotionInjector.isActive(main, Slot.SINGLE))

        NavBarController.applyDock(main, DockVisibility.DUAL, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DockVisibility.DUAL, panel.mode)
        // The single window's pane was let go with its virtual display.
        assertNull(main.getSystemService(DisplayManager::class.java).displays.firstOrNull { it.name == "qg-pip-single" })
        assertTrue(panel.paneHost is SplitPaneLayout)
        assertEquals(2, (panel.paneHost as ViewGroup).childCount)
        assertNotNull(panel.secondaryPane)
        assertNotNull(panel.tertiaryPane)
        assertFalse(DockManager.isDocked(musicCard))
        assertEquals(cardParent, musicCard.parent)
        // Back in the hub, the tile has its own look again.
        assertEquals(rangeLook, listOf(rangeTile.paddingTop, rangeTile.paddingLeft, rangeTile.background))

        // Dragging the divider keeps the new split; a double tap on it swaps the panes.
        val split = panel.paneHost as SplitPaneLayout
        split.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        split.layout(0, 0, 1000, 400)
        val centre = (split.getChildAt(0).right + split.getChildAt(1).left) / 2f
        touch(split, MotionEvent.ACTION_DOWN, centre)
        touch(split, MotionEvent.ACTION_MOVE, centre - 100f)
        touch(split, MotionEvent.ACTION_MOVE, centre - 200f)
        touch(split, MotionEvent.ACTION_UP, centre - 200f)
        val ratio = prefs.getFloat("pip_dual_start_ratio", -1f)
        assertTrue("ratio $ratio", ratio > 0.2f && ratio < 0.45f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val divider = (split.getChildAt(0).right + split.getChildAt(1).left) / 2f
        touch(split, MotionEvent.ACTION_DOWN, divider)
        touch(split, MotionEvent.ACTION_UP, divider)
        touch(split, MotionEvent.ACTION_DOWN, divider)
        touch(split, MotionEvent.ACTION_UP, divider)
        assertTrue(prefs.getBoolean("pip_dual_swapped", false))
        assertTrue(split.swapped)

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
