package app.settings

import android.content.Context
import android.os.Environment
import app.launcher.task.NamedThreadFactory
import java.io.File
import java.util.concurrent.Executors

/**
 * Backup and restore of the launcher's settings. The backup file lives on shared storage, so it
 * survives a reinstall and the hub can offer to restore it.
 */
object SettingsBackup {
    /** Below the shared storage root (/storage/emulated/0 on the car). */
    private const val BACKUP_PATH = "QGZM/Backup/settings_backup.json"

    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(20))

    fun backupFile(): File = File(Environment.getExternalStorageDirectory(), BACKUP_PATH)

    /** A backup file can be read. */
    fun isAvailable(context: Context): Boolean = backupFile().let { it.isFile && it.canRead() && it.length() > 0 }

    /** Writes the backup off the main thread; [onDone] gets the result on the main thread. */
    fun backup(context: Context, onDone: (Boolean) -> Unit) {
        val generation = BandLabelFunction.requestGeneration.incrementAndGet()
        executor.execute(DeferredCallback(generation, context.applicationContext, onDone, 0))
    }

    /** Restores the backup off the main thread; [onDone] gets the result on the main thread. */
    fun restore(context: Context, onDone: (Boolean) -> Unit) {
        val generation = BandLabelFunction.requestGeneration.incrementAndGet()
        executor.execute(DeferredCallback(generation, context.applicationContext, onDone, 1))
    }
}
