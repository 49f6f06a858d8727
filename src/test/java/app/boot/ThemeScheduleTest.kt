package app.boot

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import app.launcher.ui.DesktopIdle
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ThemeScheduleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        CoreTestHost.tearDown()
        TimeZone.setDefault(zone)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun timedThemeSwitchesWhenTheClockMovesAndWhenTheHubMovesTheDarkStart() {
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // The timed theme, dark from a minute ago until half an hour from now; the boot brings up the core.
        DesktopIdle.prefs().edit()
            .putBoolean("disclaimer_accepted", true)
            .putBoolean("vehicle_control_applied", true)
            .putBoolean("local_adb_authorized", true)
            .putInt("theme_mode", 101)
            .putInt("theme_schedule_dark_min", (now + 1439) % 1440)
            .putInt("theme_schedule_light_min", (now + 30) % 1440)
            .commit()
        val activity = DesktopIdle.start()
        assertTrue(waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES })

        // The car crosses into a time zone 12 hours away: it is day there.
        val offset = zone.getOffset(System.currentTimeMillis())
        val away = (if (offset <= 0) offset + 43_200_000 else offset - 43_200_000) / 60_000
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (away < 0) "-" else "+", Math.abs(away) / 60, Math.abs(away) % 60)))
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertTrue(waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO })

        // In the hub the dark period now starts a minute ago (local time there).
        activity.deskPanel.showThemeScheduleDialog(true)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        val start = (now + 719) % 1440
        picker.updateTime(start / 60, start % 60)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES })
    }

    @Test
    fun followingTheSystemTheDesktopTakesTheSystemsNightWhenItComesToTheFront() = systemTurnsNightBehindTheDesktop("+night")

    @Test
    fun followingTheSystemInCarModeTheDesktopTakesTheSystemsNight() {
        // The follow-system record is process-wide; an earlier test may have left it at night.
        ThemeSystem.lastNight = null
        // The head unit runs in car mode.
        systemTurnsNightBehindTheDesktop("+car-night")
    }

    /** The system turns to night (with [qualifiers]) while another app is in front of the desktop. */
    private fun systemTurnsNightBehindTheDesktop(qualifiers: String) {
        DesktopIdle.prefs()
        val desktop = Robolectric.buildActivity(MainActivity::class.java).setup()
        DesktopIdle.drain()
        assertTrue(waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO })
        desktop.pause()
        RuntimeEnvironment.setQualifiers(qualifiers)
        desktop.resume()
        assertTrue(waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES })
    }
}
