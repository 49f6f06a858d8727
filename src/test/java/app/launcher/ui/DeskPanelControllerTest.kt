/*
 * Runs one long path through the desk panel. The settings entry starts SettingsPanelActivity,
 * whose host takes the hub view. The dock, status-bar items, extras, about, permissions, theme,
 * donate, click-sound and language pages then open in turn, and a control on each is used. The
 * steps share one hub and depend on order, since each page is closed before the next card is
 * tapped. Destroying the panel activity at the end must leave a settings backup file.
 */
package app.launcher.ui

import android.Manifest
import android.app.AppOpsManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.boot.LanguageManager
import app.boot.openSettingsPanel
import app.launcher.nav.NavBarActionGate
import app.settings.SettingsBackup
import app.settings.SettingsCard
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeskPanelControllerTest {
    /** The nav bar's tap throttle is process-wide; each test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    @Test
    fun theSettingsEntryOpensTheHubItsPagesWorkAndClosingLeavesABackup() {
        // The activity is set up before the backup is deleted, so a backup written during start-up
        // is removed and the final check sees only the one written on close.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        HubIdle.drain()
        SettingsBackup.backupFile().delete()
        // The nav bar drops taps within 350 ms of the boot clock's start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // openSettingsPanel starts a separate activity; the intent is taken from the shadow and
        // used to build that activity.
        main.openSettingsPanel(null)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingsPanelActivity::class.java.name, started.component!!.className)
        val panelController = Robolectric.buildActivity(SettingsPanelActivity::class.java, started).setup()
        HubIdle.drain()
        val hub = main.deskPanel().rootView!!
        // The hub view belongs to MainActivity's desk panel but is attached under the panel
        // activity's host.
        assertSame(panelController.get().panelHost, hub.parent)
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.settings_scroll_root).visibility)
        // Local helper that taps the card tagged with the enum name, runs posted work, then
        // asserts that the expected page is visible.
        fun openCard(card: SettingsCard, pageId: Int) {
            hub.findViewWithTag<View>(card.name).performClick()
            HubIdle.drain()
            assertEquals(View.VISIBLE, hub.findViewById<View>(pageId).visibility)
        }

        // A card of the main list opens its page, whose controls work.
        openCard(SettingsCard.DOCK, R.id.settings_card_dock)
        // Once a page is open, the list root and the membership page are both hidden.
        assertEquals(View.GONE, hub.findViewById<View>(R.id.settings_scroll_root).visibility)
        assertEquals(View.GONE, hub.findViewById<View>(R.id.settings_card_membership).visibility)
        hub.findViewById<View>(R.id.row_dock_quick).performClick()
        // The row's click writes top_hub_pinned without a drain, so it is read at once.
        assertTrue(main.launcherPrefs().getBoolean("top_hub_pinned", false))

        // Back on the list, the status-bar items card lists the items the bar can carry.
        main.deskPanel().closeCurrentPage()
        openCard(SettingsCard.STATUS_BAR_ITEMS, R.id.section_container)
        val grid = hub.findViewById<View>(R.id.section_container).findViewById<ViewGroup>(R.id.status_bar_item_grid)
        // Any child in the grid shows that the card built its item list.
        assertTrue(grid.childCount > 0)
        main.deskPanel().closeCurrentPage()

        // showForNav opens the Extras hub directly rather than through the list.
        main.deskPanel().showForNav(HubType.Extras)
        HubIdle.drain()
        hub.findViewById<View>(R.id.hub_extras_battery).performClick()
        HubIdle.drain()
        // ExtrasPages.current is shared state, read after the click to see which extras page is
        // active.
        assertEquals(ExtrasPage.BatteryHealth, ExtrasPages.current)
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.extras_detail_container).visibility)
        assertEquals(main.getString(R.string.battery_probe), hub.findViewById<TextView>(R.id.batt_probe_panel_title).text.toString())
        assertTrue(hub.findViewById<TextView>(R.id.batt_probe_status).text.isNotEmpty())

        // The about, permissions, theme and donate pages open from the hub's list; a row of each works.
        main.deskPanel().closeCurrentPage()
        openCard(SettingsCard.ABOUT, R.id.settings_card_about)
        hub.findViewById<View>(R.id.hub_about_rapid_mode).performClick()
        // The rapid-mode row starts an activity by explicit class name, and the shadow records it
        // instead of launching it.
        assertEquals("com.fenvevia.rapidmode.RapidModeActivity", shadowOf(main).nextStartedActivity.component!!.className)
        main.deskPanel().closeCurrentPage()
        openCard(SettingsCard.PERMISSIONS, R.id.settings_card_permissions)
        hub.findViewById<View>(R.id.hub_permissions_nav_home).performClick()
        assertTrue(main.launcherPrefs().getBoolean("user_nav_home_configured", false))
        main.deskPanel().closeCurrentPage()
        // Theme and donate have hub entries of their own that open a full-screen page, identified
        // here by its title.
        hub.findViewById<View>(R.id.hub_entry_theme).performClick()
        HubIdle.drain()
        assertEquals(main.getString(R.string.hub_card_theme), hub.findViewById<TextView>(R.id.settings_fullscreen_title).text.toString())
        hub.findViewById<View>(R.id.hub_theme_schedule_start).performClick()
        // The latest dialog is the time picker. Setting 20:30 and pressing positive stores 20 * 60
        // + 30 = 1230 minutes.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(20, 30)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        HubIdle.drain()
        assertEquals(20 * 60 + 30, main.launcherPrefs().getInt("theme_schedule_dark_min", 0))
        // Stored before the donate page opens, so its current-member row shows it.
        main.launcherPrefs().edit().putString("member_no", "M-1024").apply()
        hub.findViewById<View>(R.id.hub_entry_donate).performClick()
        HubIdle.drain()
        assertEquals(main.getString(R.string.hub_card_donate), hub.findViewById<TextView>(R.id.settings_fullscreen_title).text.toString())
        val member = hub.findViewById<View>(R.id.settings_page_frame).findViewById<View>(R.id.row_alipay_current)
        assertEquals("M-1024", member.findViewById<TextView>(R.id.option_summary).text.toString())

        // A folder browse asked for before storage access waits for the permission answer, then goes on.
        hub.findViewById<View>(R.id.hub_entry_click_sound).performClick()
        HubIdle.drain()
        // Shared storage is there, but the launcher has no all-files access yet.
        ShadowEnvironment.addExternalDir("emulated/0")
        shadowOf(main.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, main.applicationInfo.uid, main.packageName, AppOpsManager.MODE_IGNORED)
        hub.findViewById<View>(R.id.door_sound_browse_folder).performClick()
        // pendingBrowse marks the browse as parked until the permission result arrives.
        assertTrue(main.pendingBrowse)
        main.permissionRequester.request(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        // The request code and permissions come from the shadow's last request, so the result
        // below matches it.
        val asked = shadowOf(main).lastRequestedPermission
        // The grant is recorded before the result is delivered, so a permission check made while
        // handling the result passes.
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        HubIdle.drain()
        // After a granted result, the parked browse is cleared and the file browser is marked
        // pending instead.
        assertFalse(main.pendingBrowse)
        assertTrue(main.fileBrowserPending)

        main.deskPanel().showForNav(HubType.Language)
        HubIdle.drain()
        assertEquals(
            main.getString(R.string.hub_language_title),
            hub.findViewById<TextView>(R.id.settings_fullscreen_title).text.toString(),
        )
        hub.findViewById<View>(R.id.hub_language_en).performClick()
        HubIdle.drain()
        // The extra second lets delayed work from the language tap run before the stored choice is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("en", LanguageManager.getPrefs(main).getString("app_language", null))

        // Closing the hub leaves a settings backup behind.
        panelController.pause().stop().destroy()
        assertFalse(main.deskPanel().isShowing())
        // The loop sleeps without running the main looper, so it relies on the backup being
        // written from another thread, within 10 seconds at 10 ms steps.
        val deadline = System.currentTimeMillis() + 10_000
        while (!SettingsBackup.isAvailable(main) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(SettingsBackup.isAvailable(main))
    }
}
