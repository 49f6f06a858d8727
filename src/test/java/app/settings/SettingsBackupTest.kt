package app.settings

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsBackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)

    /** Waits on the main thread for the result the backup thread posts. */
    private fun await(start: ((Boolean) -> Unit) -> Unit): Boolean {
        var result: Boolean? = null
        start { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!
    }

    @Test
    fun settingsComeBackFromABackupOfferedAfterAReinstall() {
        prefs.edit()
            .putBoolean("oem_navbar_enabled", true)
            .putInt("wallpaper_auto_interval_sec", 60)
            .putString("app_language", "en")
            .putStringSet("shortcut_components", setOf("a/b.C", "d/e.F"))
            .putBoolean("settings_backup_offer_done", true)
            .commit()
        assertTrue(await { SettingsBackup.backup(app, it) })
        assertTrue(SettingsBackup.isAvailable(app))
        // The restore offer is only for a backup from before this install.
        val install = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        install.firstInstallTime = SettingsBackup.backupFile().lastModified() - 60_000
        assertFalse(SettingsBackupHelper.isBackupOfferDue(app))
        SettingsBackup.backupFile().setLastModified(install.firstInstallTime - 60_000)
        assertTrue(SettingsBackupHelper.isBackupOfferDue(app))

        prefs.edit().clear().putInt("wallpaper_auto_interval_sec", 5).commit()
        assertTrue(await { SettingsBackup.restore(app, it) })
        assertTrue(prefs.getBoolean("oem_navbar_enabled", false))
        assertEquals(60, prefs.getInt("wallpaper_auto_interval_sec", 0))
        assertEquals("en", prefs.getString("app_language", null))
        assertEquals(setOf("a/b.C", "d/e.F"), prefs.getStringSet("shortcut_components", null))
        assertFalse(prefs.contains("settings_backup_offer_done"))
    }

    @Test
    fun anOlderRequestReportsFailureAndNoBackupMeansNoOffer() {
        SettingsBackup.backupFile().delete()
        assertFalse(SettingsBackupHelper.isBackupOfferDue(app))
        assertFalse(await { SettingsBackup.restore(app, it) })

        var first: Boolean? = null
        SettingsBackup.backup(app) { first = it }
        assertTrue(await { SettingsBackup.backup(app, it) })
        assertEquals(false, first)
    }
}
