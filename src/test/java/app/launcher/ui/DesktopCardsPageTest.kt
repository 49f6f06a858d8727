/*
 * Opens the Desktop-cards page of the settings hub and checks that its switches store their
 * choices and change the desktop's views at once. Each test stores its starting values or takes
 * the defaults before HubIdle.open. Posted work is drained after each click before anything is
 * checked.
 */
package app.launcher.ui

import android.view.View
import android.widget.SeekBar
import app.settings.SettingsCard
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hub's Desktop-cards page: a card's row hides it on the desktop; the opacity slider opens at the stored value. */
@RunWith(RobolectricTestRunner::class)
class DesktopCardsPageTest {
    @Test
    fun theWeatherRowHidesTheWeatherCardAndTheSliderShowsTheStoredOpacity() {
        // Stored before the hub opens, so the slider is built at 40 rather than a default.
        DesktopIdle.prefs().edit().putInt("card_alpha_percent", 40).commit()
        val (main, hub) = HubIdle.open()
        // The weather card starts visible, so a later GONE can only come from the row tap.
        assertTrue(main.binding().cardWeather.visibility == View.VISIBLE)
        hub.findViewWithTag<View>(SettingsCard.DESKTOP_CARDS.name).performClick()
        HubIdle.drain()
        val page = hub.findViewById<View>(R.id.settings_card_desktop_cards)
        assertTrue(page.isShown)
        assertEquals(40, page.findViewById<SeekBar>(R.id.desktop_overlay_seek).progress)

        val row = page.findViewById<View>(R.id.desktop_card_row_weather)
        val toggle = row.findViewById<ToggleSwitch>(R.id.switch_widget)
        assertTrue(toggle.isChecked)
        // Tapping the whole row, not only its switch, flips the switch and hides the card.
        row.performClick()
        HubIdle.drain()
        assertFalse(toggle.isChecked)
        assertEquals(View.GONE, main.binding().cardWeather.visibility)
    }

    /** The clock rows' switches store their choice and the desktop's clock follows. */
    @Test
    @Config(qualifiers = "w1280dp-h480dp-land")
    fun theClockSwitchesHideTheLunarLineAndTheClock() {
        // Runs under a wide landscape configuration in which the clock and lunar line are expected
        // on screen.
        val (main, hub) = HubIdle.open()
        hub.findViewWithTag<View>(SettingsCard.DESKTOP_CARDS.name).performClick()
        HubIdle.drain()
        // Local helper that clicks the switch inside a row rather than the row.
        fun tap(rowId: Int) = hub.findViewById<View>(rowId).findViewById<ToggleSwitch>(R.id.switch_widget).performClick()
        tap(R.id.row_clock_lunar)
        HubIdle.drain()
        assertFalse(main.prefs().getBoolean("desktop_clock_lunar_visible", true))
        assertFalse(main.binding().tvLunar.isShown)
        // Hiding the lunar line leaves the clock itself shown.
        assertTrue(main.binding().tvClock.isShown)

        tap(R.id.row_clock_visible)
        HubIdle.drain()
        // With a default of true, a missing key would fail the check, so only a stored false
        // passes.
        assertFalse(main.prefs().getBoolean("desktop_clock_visible", true))
        assertFalse(main.binding().tvClock.isShown)
    }
}
