/*
 * Checks that the equalizer panel, bound onto an empty page of MainActivity, keeps its switch and
 * engine off and stores nothing when its switch or a named preset is tapped, while the flat preset
 * still zeroes the stored levels. The test seeds the "equalizer_trial" preferences, binds the
 * panel, taps views found by id or by their shown text, then reads the preferences back.
 */
package app.dock.pip

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqualizerPanelTest {
    /**
     * Searches this view's subtree depth first for the first TextView whose text equals the string
     * exactly; returns null when none matches, so a caller's !! fails the test.
     */
    private fun View.withText(text: String): View? {
        if (this is TextView && this.text == text) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
        return null
    }

    @Test
    fun aLockedAppKeepsTheEqualizerOffAndItsPresetsUnappliedButFlatStillResets() {
        // The panel is built on the settings page of the desktop; the desktop itself is not needed here.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val prefs = activity.getSharedPreferences("equalizer_trial", Context.MODE_PRIVATE)
        // Nonzero starting levels make both outcomes visible: band_0 stays 120 when a preset is
        // not applied, and becomes 0 on the flat reset.
        prefs.edit().putInt("band_0", 120).putInt("bass_strength", 300).commit()
        val page = FrameLayout(activity)
        EqualizerPanel(activity).bind(page)

        page.findViewById<SwitchCompat>(R.id.equalizer_switch).performClick()
        page.withText(activity.getString(R.string.equalizer_preset_rock))!!.performClick()
        assertFalse(page.findViewById<SwitchCompat>(R.id.equalizer_switch).isChecked)
        assertFalse(EqualizerEngine.isEnabled(activity))
        assertEquals(120, prefs.getInt("band_0", 0))
        assertFalse(prefs.contains("row_preset_key"))

        page.withText(activity.getString(R.string.equalizer_preset_flat))!!.performClick()
        // The -1 defaults mean a missing key fails too, so only a stored 0 passes.
        assertEquals(0, prefs.getInt("band_0", -1))
        assertEquals(0, prefs.getInt("bass_strength", -1))
    }
}
