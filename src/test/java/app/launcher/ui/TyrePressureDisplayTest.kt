/*
 * Writes a tyre snapshot through TyreSnapshotFile before the desktop starts, then checks the tyre
 * card's texts. Pressures use the pressure string, a temperature uses the temperature string, and
 * the no-unit string appears where the snapshot has no temperature.
 */
package app.launcher.ui

import android.os.SystemClock
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.tyre.TyrePressureSnapshot
import com.fenvevia.qiangu.launcher.tyre.TyreSnapshotFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TyrePressureDisplayTest {
    @Test
    fun tyreCardShowsThePressuresTheRepositoryHolds() {
        val app = RuntimeEnvironment.getApplication()
        // Pressures 250, 240, 245 and 255 are given by position, and only the left front
        // temperature is set; the checks below map 250 to textTen and 255 to textSixteen.
        TyreSnapshotFile.writeFromApp(app, TyrePressureSnapshot(true, null, 250, 240, 245, 255, leftFrontTempC = 31))
        val activity = DesktopIdle.start()
        val b = activity.binding()
        val expected = activity.getString(R.string.pressure_with_unit, 250)
        var waited = 0
        // Polls at most 50 times at 100 ms, about five seconds, draining one pass each time,
        // because the card fills in only after the desktop's loads finish.
        while (b.textTen.text.toString() != expected && waited++ < 50) {
            SystemClock.sleep(100)
            DesktopIdle.drain(1)
        }
        assertEquals(expected, b.textTen.text.toString())
        assertEquals(activity.getString(R.string.pressure_with_unit, 255), b.textSixteen.text.toString())
        assertEquals(activity.getString(R.string.temperature_with_unit, 31), b.textEleven.text.toString())
        // No temperature reported for the right rear wheel.
        assertEquals(activity.getString(R.string.temperature_without_unit), b.textSeventeen.text.toString())
    }
}
