package com.fenvevia.qiangu.launcher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: the application ([LauncherApp]), then [MainActivity] as the HOME screen. It prints
 * what the desktop shows (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner::class)
class DesktopStartTest {
    @Test
    fun desktopStartsFromTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() is LauncherApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val b = activity.binding()
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        val cards = (0 until b.cardRow.childCount).map { b.cardRow.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE && it.id != View.NO_ID }
            .map { activity.resources.getResourceEntryName(it.id) }
        println("Desktop")
        println("  clock: ${b.tvClock.text}   date: ${b.tvDate.text}")
        println("  dock cards: $cards")
        println("  music card: " + b.tvKugouTitle.text.ifBlank { "nothing playing" })
        println("  texts: ${texts(b.rootView)}")

        assertTrue(activity.isReady())
        assertEquals(View.VISIBLE, b.tvClock.visibility)
        assertTrue(b.tvDate.text.isNotBlank())
        assertTrue(cards.isNotEmpty())
    }
}
