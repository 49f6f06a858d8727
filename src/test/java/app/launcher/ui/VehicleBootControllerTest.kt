package app.launcher.ui

import android.view.View
import android.widget.TextView
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import com.fenvevia.qiangu.launcher.light.DaytimeLightRepository
import com.fenvevia.qiangu.launcher.light.ReadingLightRepository
import com.fenvevia.qiangu.launcher.rentadex.TrunkRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatValues
import com.fenvevia.qiangu.launcher.setting.SocIpc
import com.fenvevia.qiangu.launcher.setting.SocValues
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The desktop's vehicle tiles (seat heat, trunk, battery save) once the vehicle control is activated. */
@RunWith(RobolectricTestRunner::class)
class VehicleBootControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun desktopTilesDriveTheCarThroughTheCore() {
        // The user has applied for the vehicle control (the activation flow's record).
        DesktopIdle.prefs().edit().putBoolean("vehicle_control_applied", true).commit()
        val activity = DesktopIdle.start()

        // Seat heat: the tile shows the car's level (off), a tap steps it on the car.
        val slot = activity.dockCards.primaryCards.getSeatSlots()[0]
        val heat = activity.findViewById<View>(R.id.seat_heat_left_button)
        val heatLabel = activity.findViewById<TextView>(R.id.seat_heat_left_text)
        assertTrue(waitFor { heatLabel.text.isNotEmpty() && heat.isEnabled })
        assertEquals(activity.getString(R.string.seat_heat_off), heatLabel.text.toString())
        heat.performClick()
        assertTrue(waitFor { heat.isEnabled && offMain { SeatHeatRepository.readLevel(app, slot.side) } == SeatHeatValues.nextLevel(1) })
        assertEquals(activity.getString(R.string.seat_heat_low), heatLabel.text.toString())

        // Trunk: closed on the car (parked); a tap asks first, the confirmed warning opens it.
        val trunk = activity.findViewById<View>(R.id.trunk_tile)
        assertTrue(waitFor { trunk.isEnabled && offMain { TrunkRepository.readOpen(app) } == false })
        trunk.performClick()
        assertTrue(waitFor { PopupController.currentPromptDialog?.popupWindow?.isShowing == true })
        assertEquals(false, offMain { TrunkRepository.readOpen(app) })
        PopupController.currentPromptDialog!!.popupWindow.contentView.findViewById<View>(R.id.btn_positive).performClick()
        assertTrue(waitFor { offMain { TrunkRepository.readOpen(app) } == true })

        // Battery save: the tile shows the core's target, a tap on "forced" sets that mode.
        val target = activity.findViewById<TextView>(R.id.soc_target_label)
        assertTrue(waitFor { target.text.endsWith("%") })
        activity.findViewById<View>(R.id.soc_forced_button).performClick()
        assertTrue(waitFor {
            offMain { CoreCommandBridge.sendCommandWithRetry(app, SocIpc.CMD_GET_SOC_SETTINGS, null) }
                .data?.getInt(SocIpc.KEY_MODE) == SocValues.MODE_FORCED
        })
    }

    @Test
    fun toggleTilesSwitchTheCarsLights() {
        DesktopIdle.prefs().edit().putBoolean("vehicle_control_applied", true).commit()
        val activity = DesktopIdle.start()

        // Daytime lights: the tile shows the state read from the car, a tap switches it there.
        val daytime = activity.findViewById<View>(R.id.daytime_light_tile)
        val label = activity.findViewById<TextView>(R.id.daytime_light_label)
        assertTrue(waitFor { daytime.isEnabled && label.text.isNotEmpty() })
        val wasOn = offMain { DaytimeLightRepository.readOn(app) }!!
        assertEquals(activity.getString(if (wasOn) R.string.daytime_light_on else R.string.daytime_light_off), label.text.toString())
        daytime.performClick()
        assertTrue(waitFor { daytime.isEnabled && offMain { DaytimeLightRepository.readOn(app) } == !wasOn })
        assertEquals(activity.getString(if (wasOn) R.string.daytime_light_off else R.string.daytime_light_on), label.text.toString())

        // Reading light: the car's state can't be read before it was set, so the tile starts off
        // and a tap turns the light on.
        val reading = activity.findViewById<View>(R.id.reading_light_tile)
        assertTrue(waitFor { reading.isEnabled })
        reading.performClick()
        assertTrue(waitFor { reading.isEnabled && offMain { ReadingLightRepository.readOn(app) } == true })
        assertEquals(activity.getString(R.string.reading_light_on), activity.findViewById<TextView>(R.id.reading_light_label).text.toString())
    }

    @Test
    fun aRecreatedDesktopTakesTheOldTilesListenersOutOfTheCore() {
        DesktopIdle.prefs().edit().putBoolean("vehicle_control_applied", true).commit()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        DesktopIdle.drain()
        assertTrue(waitFor { first.get().findViewById<TextView>(R.id.seat_heat_left_text).text.isNotEmpty() })
        val tiles = tileListeners()

        // The system recreates the desktop: the old one is destroyed and a new one starts.
        first.pause().stop().destroy()
        val second = DesktopIdle.start()
        assertTrue(waitFor { second.findViewById<TextView>(R.id.seat_heat_left_text).text.isNotEmpty() })
        assertEquals(tiles, tileListeners())
    }

    /** The core's listeners that the desktop's vehicle tiles registered, counted by kind. */
    private fun tileListeners() = (AcCoreServiceClient::class.java.getDeclaredField("notificationListeners")
        .apply { isAccessible = true }.get(AcCoreServiceClient.getInstance()) as List<*>)
        .filter { it!!.javaClass.name.startsWith("app.launcher.ui.") }.groupingBy { it!!.javaClass.simpleName }.eachCount()
}
