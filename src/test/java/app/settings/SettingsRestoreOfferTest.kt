package app.settings

import android.content.Context
import android.view.View
import app.apps.awaitMain
import app.apps.lastToastText
import app.launcher.nav.NavBarActionGate
import app.launcher.ui.HubIdle
import app.launcher.ui.PopupController
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsRestoreOfferTest {
    /** The nav bar's tap throttle is process-wide; each test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    @Test
    fun aReinstallWithAnOlderBackupOffersTheRestoreAndTheBackupRowRestoresAgain() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // A former install left its backup on shared storage; this install came later, without the setting.
        prefs.edit().putInt("wallpaper_auto_interval_sec", 60).commit()
        var written: Boolean? = null
        SettingsBackup.backup(app) { written = it }
        assertTrue(awaitMain { written == true })
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            SettingsBackup.backupFile().lastModified() + 60_000
        prefs.edit().remove("wallpaper_auto_interval_sec").commit()

        val (main, _) = HubIdle.open()
        fun restored() = main.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt("wallpaper_auto_interval_sec", 0) == 60
        val offer = PopupController.shownDialog!!
        assertEquals(main.getString(R.string.settings_backup_offer_title), offer.titleView.text.toString())
        offer.rootView!!.findViewById<View>(R.id.btn_positive).performClick()
        assertTrue(awaitMain { restored() && lastToastText() == main.getString(R.string.settings_restored) })
        assertTrue(main.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("settings_backup_offer_done", false))

        // The hub's backup row restores again, once confirmed.
        main.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putInt("wallpaper_auto_interval_sec", 5).commit()
        HubIdle.drain()
        main.deskPanel().rootView!!.findViewById<View>(R.id.btnRestore).performClick()
        val confirm = PopupController.shownDialog!!
        assertEquals(main.getString(R.string.settings_restore_title), confirm.titleView.text.toString())
        confirm.rootView!!.findViewById<View>(R.id.btn_positive).performClick()
        assertTrue(awaitMain { restored() })
    }
}
