/*
 * Follows the navigation app picker opened from the desktop's nav tile. A map activity is
 * registered, pickNavApp starts NavAppPickerActivity, and the test polls until pickerState leaves
 * 0. It then lays out the list by hand, clicks the only row, and checks that the component is
 * saved under nav_component and that the picker finishes.
 */
package com.fenvevia.qiangu.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NavAppPickerActivityTest {
    @Test
    fun pickerOpensFromTheNavTileAndSavesThePickedMap() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets work that setup posted to the main looper run before the package manager is
        // changed.
        shadowOf(Looper.getMainLooper()).idle()
        val map = ComponentName("com.autonavi.amapauto", "com.autonavi.amapauto.MainMapActivity")
        val pm = shadowOf(main.packageManager)
        pm.addActivityIfNotPresent(map)
        pm.addIntentFilterForActivity(map, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        // A fresh process: no earlier pick inside the 50 ms guard (other tests ran in this JVM).
        app.launcher.nav.BlockRegistry.lastLoadTime = 0L
        // The desktop is not focused here, so the tile opens the picker as its own activity.
        main.homeNavigator.pickNavApp()
        val started = shadowOf(main.application).nextStartedActivity
        assertEquals(NavAppPickerActivity::class.java.name, started.component!!.className)

        val picker = Robolectric.buildActivity(NavAppPickerActivity::class.java, started).setup().get()
        // Polls at most 40 times with 50 ms sleeps, about 2 s, idling the main looper each round
        // so results posted from background work reach the activity.
        for (i in 0 until 40) {
            if (picker.pickerState != 0) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(1, picker.pickerState)
        val list = findList(picker.window.decorView)!!
        // measure(0, 0) passes UNSPECIFIED specs and layout gives a 1000x1000 box, so the
        // RecyclerView creates child views that getChildAt(0) can click.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Exactly one item, which is the registered app.
        assertEquals(1, list.adapter!!.itemCount)
        list.getChildAt(0).performClick()

        // The saved value takes the package/class form of a flattened ComponentName.
        assertEquals(
            "com.autonavi.amapauto/com.autonavi.amapauto.MainMapActivity",
            main.prefs.getString("nav_component", null)
        )
        assertTrue(picker.isFinishing)
    }

    /**
     * Depth-first search for the first RecyclerView in the tree; returns null if there is none.
     */
    private fun findList(view: View): RecyclerView? {
        if (view is RecyclerView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        return null
    }
}
