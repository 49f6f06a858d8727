/*
 * Drives the hub's nav-bar pages and checks their effect on the launcher's own nav bar, held by
 * LauncherNavBarAccessibilityService. The setup marks the unit activated and the launcher bar
 * chosen in launcher_prefs, and installs a Maps app that a slot can hold. It then opens the hub,
 * and creates and connects the service so its navBar exists. Tests open a settings card by tag,
 * flip editor toggles through toggleItem, and read visibility, order and prefs from bar() and
 * launcher_prefs. The 1920x720 qualifiers apply unless a test narrows them to 1280x480.
 */
package app.launcher.ui

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.apps.DeviceIdentity
import app.boot.NavBarOverlay
import app.launcher.ActivityLauncher
import app.launcher.nav.NavBarItem
import app.apps.awaitMain
import app.apps.giveDeviceAnId
import app.apps.lastToastText
import app.launcher.nav.NavBarActionGate
import app.launcher.nav.NavShortcuts
import app.settings.SettingsCard
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** The hub's nav-bar pages drive the launcher's own nav bar, on an activated unit with that bar bound. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land")
class NavBarEditorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * main, hub and service are lateinit because openHubWithTheBarBound fills them before each
     * test, not at construction.
     */
    private lateinit var main: MainActivity
    private lateinit var hub: View
    private lateinit var service: LauncherNavBarAccessibilityService

    @Before
    fun openHubWithTheBarBound() {
        // The throttle times are shared across the process, so stale times from an earlier test
        // would throttle this test's taps.
        NavBarActionGate.lastActionTimes.fill(0L)
        // The state an activated unit has (set by the test; the check itself stays in force), and
        // the launcher's own nav bar chosen in place of the car maker's.
        giveDeviceAnId(app)
        // The prefs are committed synchronously before HubIdle.open, so the desktop and hub read
        // them when they start.
        app.getSharedPreferences("launcher_prefs", 0).edit()
            .putBoolean(DeviceIdentity.activatedKey(), true)
            .putString(DeviceIdentity.boundDeviceKey(), DeviceIdentity.deviceId(app))
            .putBoolean(DeviceIdentity.membershipEnabledKey(), false)
            .putBoolean("system_bar_prefs_v2", true)
            .putBoolean("oem_navbar_enabled", false)
            .commit()
        // An app is installed that a nav-bar slot can hold.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = MAPS.packageName
                // nonLocalizedLabel gives the app the label Maps, which the slot picker and the
                // slot's caption are later expected to show.
                applicationInfo = ApplicationInfo().apply { packageName = MAPS.packageName; nonLocalizedLabel = "Maps" }
            })
            setApplicationIcon(MAPS.packageName, ColorDrawable(Color.BLUE))
            addActivityIfNotPresent(MAPS)
            // The launcher intent filter lets a MAIN query with CATEGORY_LAUNCHER resolve to MAPS.
            addIntentFilterForActivity(MAPS, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val (desktop, root) = HubIdle.open()
        main = desktop
        hub = root
        // create() runs only onCreate. onServiceConnected is protected on AccessibilityService, so
        // ReflectionHelpers calls it to bring up navBar.
        service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        HubIdle.drain()
    }

    private val MAPS = ComponentName("com.example.maps", "com.example.maps.MainActivity")

    /**
     * The non-null asserts fail the test if the service has no bar or the bar has no root view.
     */
    private fun bar(): View = service.navBar!!.rootView!!

    private fun openCard(card: SettingsCard) {
        // Each card's view is found by a tag equal to the enum constant's name.
        hub.findViewWithTag<View>(card.name).performClick()
        HubIdle.drain()
    }

    /** The editor's toggle of nav item [id] (in the grid [gridId]) is tapped. */
    private fun toggleItem(id: String, gridId: Int = R.id.status_bar_item_grid) {
        // Each item carries its key in the tag under R.id.main_nav_text_scale_label, so an id such
        // as recents picks that child. first() throws if no child carries the key.
        val grid = hub.findViewById<ViewGroup>(R.id.nav_bar_item_grid).findViewById<ViewGroup>(gridId)
        val item = (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.getTag(R.id.main_nav_text_scale_label) == id }
        item.findViewById<View>(R.id.main_nav_visibility_toggle).performClick()
        // A shown block's key joins the bar's order on the editor's worker, as it does before the bar lays out again.
        ReflectionHelpers.getStaticField<ExecutorService>(ActivityLauncher::class.java, "worker").submit {}.get(10, TimeUnit.SECONDS)
        HubIdle.drain()
    }

    /**
     * Depth-first search for the first TextView whose text equals text. It returns null when
     * nothing in the tree matches.
     */
    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun theItemEditorHidesAndAddsTheBarsOwnButtons() {
        // The asserts first check the bar's default layout: recents is visible inside the reorder
        // row and rotate is gone.
        app.getSharedPreferences("launcher_prefs", 0).edit().putBoolean("nav_bar_cover_enabled", true).commit()
        val row = bar().findViewById<ViewGroup>(R.id.nav_bar_reorder_row)
        assertEquals(row, bar().findViewById<View>(R.id.nav_item_recents).parent)
        assertEquals(View.VISIBLE, bar().findViewById<View>(R.id.nav_item_recents).visibility)
        assertEquals(View.GONE, bar().findViewById<View>(R.id.nav_item_rotate).visibility)
        openCard(SettingsCard.MEDIA_ISLAND)

        toggleItem("recents")
        toggleItem("music")
        assertEquals(View.GONE, bar().findViewById<View>(R.id.nav_item_recents).visibility)
        assertEquals(View.GONE, bar().findViewById<View>(R.id.nav_bar_music_row).visibility)

        // A block that was off finds room on the bar and comes last in the bar's order.
        toggleItem("rotate")
        val rotate = bar().findViewById<View>(R.id.nav_item_rotate)
        assertEquals(View.VISIBLE, rotate.visibility)
        // visibleChildren lists the row's shown children, and the newly shown rotate item must be
        // the last of them.
        assertEquals(rotate, ActivityLauncher.visibleChildren(row).last())
        // The order pref is polled instead of read once, until the saved order ends with rotate.
        assertTrue(awaitMain { app.getSharedPreferences("launcher_prefs", 0).getString("nav_bar_order", "")!!.endsWith("rotate") })
    }

    @Test
    fun theNavBarPageNamesItsRowsAndItsSwitchTurnsTheBarOn() {
        openCard(SettingsCard.NAV_BAR)
        val row = hub.findViewById<View>(R.id.settingNavBar)
        assertEquals(app.getString(R.string.title_nav_bar), row.findViewById<TextView>(android.R.id.title).text.toString())
        // Clicking the row flips the setting. The false default passed to getBoolean makes the
        // assert fail if nothing was stored.
        row.performClick()
        HubIdle.drain()
        assertTrue(app.getSharedPreferences("launcher_prefs", 0).getBoolean("nav_bar_cover_enabled", false))
    }

    @Test
    fun theSpectrumSwitchBuildsAndStopsTheBarsSpectrum() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openCard(SettingsCard.MEDIA_ISLAND)
        assertNull(service.navBar!!.spectrumController)
        val switch = hub.findViewById<View>(R.id.media_island_info).findViewById<View>(R.id.switch_widget)
        switch.performClick()
        HubIdle.drain()
        // The controller is captured before the second click, so its destroyed flag can still be
        // checked after navBar drops it.
        val spectrum = service.navBar!!.spectrumController!!
        switch.performClick()
        HubIdle.drain()
        assertTrue(spectrum.destroyed)
        assertNull(service.navBar!!.spectrumController)
    }

    @Test
    @Config(qualifiers = "w1280dp-h480dp-land")
    fun anAppSlotIsChosenFromTheEditorShownOnTheBarAndClearedByItsToggle() {
        // The first shortcut slot on the bar starts gone, with no app chosen for it.
        app.getSharedPreferences("launcher_prefs", 0).edit().putBoolean("nav_bar_cover_enabled", true)
            .putBoolean("vehicle_control_applied", true).commit()
        assertEquals(View.GONE, bar().findViewById<View>(R.id.nav_bar_shortcut_1).visibility)
        openCard(SettingsCard.MEDIA_ISLAND)
        // The music block makes room on the bar for an app.
        toggleItem("music")
        val slots = hub.findViewById<ViewGroup>(R.id.nav_bar_app_slots)
        slots.getChildAt(0).performClick()
        HubIdle.drain()
        // findText locates the Maps label in the picker dialog, and its parent row takes the
        // click.
        findText(PopupController.shownDialog!!.rootView!!, "Maps")!!.let { (it.parent as View).performClick() }
        HubIdle.drain()
        assertEquals(MAPS.packageName, NavShortcuts.getShortcutPackage(app, 0))
        // In a slot view, child 1 is the caption and child 2 is the clear toggle. Tapping child 2
        // below removes the package and hides the bar slot again.
        assertEquals("Maps", ((slots.getChildAt(0) as ViewGroup).getChildAt(1) as TextView).text.toString())
        assertEquals(View.VISIBLE, bar().findViewById<View>(R.id.nav_bar_shortcut_1).visibility)

        (slots.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        HubIdle.drain()
        assertNull(NavShortcuts.getShortcutPackage(app, 0))
        assertEquals(View.GONE, bar().findViewById<View>(R.id.nav_bar_shortcut_1).visibility)
    }

    @Test
    @Config(qualifiers = "w1280dp-h480dp-land")
    fun onTheCarsScreenTheBlocksFitAndAHiddenBlockMakesRoom() {
        app.getSharedPreferences("launcher_prefs", 0).edit().putBoolean("nav_bar_cover_enabled", true).commit()
        // A width above zero shows each block was laid out on the 1280x480 screen, not merely
        // marked visible.
        listOf(R.id.nav_item_ac_power, R.id.nav_item_wind, R.id.nav_item_cycle, R.id.nav_item_settings)
            .forEach { assertTrue(bar().findViewById<View>(it).width > 0) }
        openCard(SettingsCard.MEDIA_ISLAND)
        toggleItem("defrost_front")
        assertEquals(View.VISIBLE, bar().findViewById<View>(R.id.nav_item_defrost_front).visibility)

        // The bar is full: the next block is refused with the tip for a laid-out bar, until a block is hidden.
        toggleItem("defrost_rear")
        assertEquals(View.GONE, bar().findViewById<View>(R.id.nav_item_defrost_rear).visibility)
        // The refusal leaves the overlay tip as the last toast. Hiding recents then frees the room
        // that lets defrost_rear show.
        assertEquals(app.getString(R.string.nav_block_overlay_perm_tip), lastToastText())
        toggleItem("recents")
        toggleItem("defrost_rear")
        assertEquals(View.VISIBLE, bar().findViewById<View>(R.id.nav_item_defrost_rear).visibility)
    }

    @Test
    @Config(qualifiers = "w1280dp-h480dp-land")
    fun theEditorsPipSectionPutsThePipButtonsOnTheBar() {
        // With the bar off the editor refuses; the Nav-bar page's switch turns it on in the same visit.
        openCard(SettingsCard.MEDIA_ISLAND)
        toggleItem("music")
        assertEquals(app.getString(R.string.nav_bar_space_add_unavailable), lastToastText())
        openCard(SettingsCard.NAV_BAR)
        hub.findViewById<View>(R.id.settingNavBar).performClick()
        HubIdle.drain()
        // The media card is opened again after the switch, and adding music now succeeds, so the
        // PiP toggles follow.
        openCard(SettingsCard.MEDIA_ISLAND)
        toggleItem("music")
        // The PiP blocks sit in their own grid, so toggleItem is given status_bar_pip_grid instead
        // of the default grid.
        toggleItem("pip_single", R.id.status_bar_pip_grid)
        toggleItem("pip_dual", R.id.status_bar_pip_grid)
        assertEquals(View.VISIBLE, bar().findViewById<View>(R.id.nav_item_pip_single).visibility)
        assertEquals(View.VISIBLE, bar().findViewById<View>(R.id.nav_item_pip_dual).visibility)
    }
}
