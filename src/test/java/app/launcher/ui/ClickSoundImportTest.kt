/*
 * Walks the click-sound entry of the settings hub. Assigning selects the CLICK slot and shows its
 * file section, and browsing then starts a load. Shared storage and all-files access are set up
 * before any click, so the browse does not stop for a permission.
 */
package app.launcher.ui

import android.app.AppOpsManager
import android.view.View
import app.launcher.task.GearState
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ClickSoundImportTest {
    @Test
    fun assignThenBrowseOpensTheFilePanelForTheClickSound() {
        val (main, hub) = HubIdle.open()
        // The launcher may read shared storage.
        ShadowEnvironment.addExternalDir("emulated/0")
        // MODE_ALLOWED grants the all-files op for this app's uid and package.
        shadowOf(main.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, main.applicationInfo.uid, main.packageName, AppOpsManager.MODE_ALLOWED)
        hub.findViewById<View>(R.id.hub_entry_click_sound).performClick()
        HubIdle.drain()
        // "Assign" opens the click sound's slot and its file section.
        hub.findViewById<View>(R.id.settings_toggle_enable).performClick()
        HubIdle.drain()
        val slots = main.deskPanel().getSettingsStore().controller
        assertEquals(GearState.CLICK, slots.activeSlot)
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.door_sound_panel_files).visibility)
        // "Browse folder" shows the file panel.
        hub.findViewById<View>(R.id.door_sound_browse_folder).performClick()
        HubIdle.drain()
        // A non-null loadTask shows that the browse started work for the file panel.
        assertNotNull(slots.loadTask)
    }
}
