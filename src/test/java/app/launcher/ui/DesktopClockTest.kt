package app.launcher.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DesktopClockTest {
    @Test
    fun clockFollowsItsHourSecondsAndDateSettings() {
        // 12-hour clock without seconds, the date line without the lunar date, English.
        DesktopIdle.prefs().edit()
            .putBoolean("desktop_clock_24_hour", false)
            .putBoolean("desktop_clock_show_seconds", false)
            .putBoolean("desktop_clock_lunar_visible", false)
            .putString("app_language", "en")
            .commit()
        val activity = DesktopIdle.start()
        val b = activity.binding()
        assertEquals("h:mm", b.tvClock.format12Hour.toString())
        assertEquals("h:mm", b.tvClock.format24Hour.toString())
        assertEquals(SimpleDateFormat("MMM d, EEEE", Locale.ENGLISH).format(Date()), b.tvDate.text.toString())

        // The clock row of the settings hub switches to 24 hours; seconds on from the stored choice.
        activity.prefs().edit().putBoolean("desktop_clock_show_seconds", true).commit()
        activity.deskPanel().setClock24Hour(b.tvClock, b.rootView, true)
        assertEquals("HH:mm:ss", b.tvClock.format24Hour.toString())
    }
}
