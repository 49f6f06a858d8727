/*
 * Starts MainActivity, then opens SettingsPanelActivity with the Language page name in
 * EXTRA_SETTINGS_NAV, and checks that the panel host's first child is a hub page showing the
 * language title.
 */
package com.fenvevia.qiangu.launcher

import android.content.Intent
import android.widget.TextView
import app.launcher.ui.HubIdle
import app.launcher.ui.HubType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPanelActivityTest {
    @Test
    fun opensTheHubOnThePageItIsSentTo() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Draining after each setup lets queued hub work run before any views are read.
        HubIdle.drain()
        val intent = Intent(main, SettingsPanelActivity::class.java)
            .putExtra(SettingsPanelActivity.EXTRA_SETTINGS_NAV, HubType.Language.name)
        val panel = Robolectric.buildActivity(SettingsPanelActivity::class.java, intent).setup().get()
        HubIdle.drain()
        val hub = panel.panelHost!!.getChildAt(0)
        assertNotNull(hub.findViewById(R.id.settings_scroll_root))
        assertEquals(
            main.getString(R.string.hub_language_title),
            hub.findViewById<TextView>(R.id.settings_fullscreen_title).text.toString(),
        )
    }
}
