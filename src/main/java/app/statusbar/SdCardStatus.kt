package app.statusbar

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Whether a removable card or USB disk is mounted, for the status-bar cover's SD icon. The cover
 * counts its users in [refCount] and registers [receiver] ([app.music.MultiEventReceiver] type 5)
 * for the media broadcasts; each one calls [refresh].
 */
object SdCardStatus {
    @JvmField @Volatile var appContext: Context? = null
    @JvmField val refCount = AtomicInteger(0)
    @JvmField @Volatile var receiver: BroadcastReceiver? = null
    @JvmField val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var present = false

    fun getPresent(): Boolean = present

    /** Reads the mount state into [getPresent] without telling anyone. */
    fun updateMountState() {
        present = readPresent()
    }

    /** Reads the mount state again and tells the listeners when it changed. */
    fun refresh() {
        val now = readPresent()
        if (now == present) return
        present = now
        for (listener in listeners) mainHandler.post { listener(now) }
    }

    private fun readPresent(): Boolean {
        val app = appContext ?: return false
        val storage = app.getSystemService(StorageManager::class.java) ?: return false
        return runCatching {
            storage.storageVolumes.any { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
        }.getOrDefault(false)
    }
}
