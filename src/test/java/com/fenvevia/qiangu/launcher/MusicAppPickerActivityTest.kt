/*
 * Covers the music app picker. It opens with its layout, and when launched from the desktop's
 * music card, clicking an app row toggles that package out of and back into the stored music list.
 * The flow is: register a launchable activity with the shadow package manager, start the desktop,
 * capture the picker intent, build the picker from it, wait on the loader's executor, then click
 * the row and read both launcher_prefs and MusicAppResolver.
 */
package com.fenvevia.qiangu.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ui.DesktopIdle
import app.music.MusicAppLoader
import app.music.MusicAppResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MusicAppPickerActivityTest {
    @Test
    fun opensWithItsLayout() {
        val activity = Robolectric.buildActivity(MusicAppPickerActivity::class.java).setup().get()
        // The presence of this view id is taken as proof that the picker's layout was set.
        assertNotNull(activity.findViewById<TextView>(R.id.lockscreen_pin_error))
    }

    /**
     * Depth-first search for the first RecyclerView at or below this view; returns null if there
     * is none.
     */
    private fun View.list(): RecyclerView? {
        if (this is RecyclerView) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).list()?.let { return it }
        return null
    }

    @Test
    fun aMusicAppTickedOffInThePickerIsStoredAndLeavesTheMusicCardsList() {
        val app = RuntimeEnvironment.getApplication()
        val kuwo = ComponentName("cn.kuwo.kwmusiccar", "cn.kuwo.kwmusiccar.Main")
        // The package must both exist and carry a MAIN/LAUNCHER filter to be found as a launchable
        // app.
        shadowOf(app.packageManager).addActivityIfNotPresent(kuwo)
        shadowOf(app.packageManager).addIntentFilterForActivity(kuwo,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val desktop = DesktopIdle.start()

        // The music card's long press asks for the picker.
        desktop.musicCard.showAppPicker()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MusicAppPickerActivity::class.java.name, intent.component?.className)
        val picker = Robolectric.buildActivity(MusicAppPickerActivity::class.java, intent).setup().get()
        // Waits up to 10 seconds for an empty task on the loader's executor, queued behind the app
        // load, then idles the main looper so posted results reach the picker.
        MusicAppLoader.loaderExecutor.submit {}.get(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        // Before any click, the registered package counts as a music app.
        assertTrue("cn.kuwo.kwmusiccar" in MusicAppResolver.getMusicPackages(app))

        val position = picker.adapter!!.apps.indexOfFirst { it.activityInfo.packageName == "cn.kuwo.kwmusiccar" }
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // relies on setup having laid out the list.
        val row = picker.window.decorView.list()!!.findViewHolderForAdapterPosition(position)!!.itemView
        row.performClick()
        // The stored value is a |-separated package list; after one click it is written without
        // the package.
        val stored = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getString("music_app_packages", null)!!
        assertFalse("cn.kuwo.kwmusiccar" in stored.split("|"))
        assertFalse("cn.kuwo.kwmusiccar" in MusicAppResolver.getMusicPackages(app))

        // A second click on the same row puts the package back.
        row.performClick()
        assertTrue("cn.kuwo.kwmusiccar" in MusicAppResolver.getMusicPackages(app))
    }
}
