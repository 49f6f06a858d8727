package app.settings

import android.content.Context

object SettingsBackupHelper {
    /**
     * The restore offer is due once on a fresh install: a readable backup exists that was written
     * before this install of the launcher.
     */
    fun isBackupOfferDue(context: Context): Boolean {
        if (!SettingsBackup.isAvailable(context)) return false
        val installed = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        }.getOrDefault(0L)
        return SettingsBackup.backupFile().lastModified() < installed
    }
}
