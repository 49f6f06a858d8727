/*
 * Follows the shortcut bar's picker. A launchable app is registered, the bar's controller starts
 * ShortcutPickerActivity, and the test polls until the picker has an adapter. It then lays out the
 * list by hand, clicks the single row, and checks both the row's checkbox and the stored
 * shortcut_components value.
 */
package com.fenvevia.qiangu.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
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
class ShortcutPickerActivityTest {
    @Test
    fun pickerOpensFromTheShortcutBarAndTickingAnAppStoresIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val component = ComponentName("com.example.video", "com.example.video.Main")
        val pm = shadowOf(main.packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        main.shortcutBarController!!.openShortcutPicker()
        val started = shadowOf(main.application).nextStartedActivity
        assertEquals(ShortcutPickerActivity::class.java.name, started.component!!.className)

        val picker = Robolectric.buildActivity(ShortcutPickerActivity::class.java, started).setup().get()
        // Up to 20 rounds of 50 ms, idling the main looper each time; the loop stops early once
        // the adapter exists.
        for (i in 0 until 20) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            if (picker.adapter != null) break
        }
        // The search starts at android.R.id.content, the activity's content frame.
        val list = picker.findViewById<android.view.ViewGroup>(android.R.id.content)
            .let { findList(it) }!!
        // UNSPECIFIED measure specs plus a 1000x1000 layout make the RecyclerView create its child
        // rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // The row must be a ViewGroup whose child 1 is the label and child 2 the checkbox; the
        // casts fail the test if that order changes.
        val row = list.getChildAt(0) as android.view.ViewGroup
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue((row.getChildAt(1) as TextView).text.isNotBlank())
        row.performClick()
        // One click ticks the box and writes the component in package/class form to
        // launcher_prefs.
        assertTrue((row.getChildAt(2) as CheckBox).isChecked)
        assertEquals(
            "com.example.video/com.example.video.Main",
            main.launcherPrefs.getString("shortcut_components", null)
        )
    }

    /**
     * Depth-first search for the first RecyclerView in the tree; returns null if there is none.
     */
    private fun findList(view: android.view.View): RecyclerView? {
        if (view is RecyclerView) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        return null
    }
}
