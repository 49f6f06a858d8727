package app.statusbar

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.setting.SettingIpc
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Whether the driving recorder records, for the status-bar cover's DVR icon. The state comes from
 * the vehicle core: its `drivingRecorderChanged` pushes reach [hubListener], and [queryState]
 * (run on [executor] by [AttachRetryTask] kind 5) asks for it on the first user and on every
 * reconnect. [hubListener] is added once and stays; with no user ([refCount] 0) it ignores pushes.
 */
object DvrStatus {
    @JvmField @Volatile var appContext: Context? = null
    @JvmField val refCount = AtomicInteger(0)
    @JvmField val hubRegistered = AtomicBoolean(false)
    @JvmField val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var recording = false

    @JvmField val hubListener = object : AcCoreServiceClient.Listener {
        override fun onConnectionChanged(connected: Boolean) {
            if (connected && refCount.get() > 0) executor.execute(AttachRetryTask(5))
        }

        override fun onNotification(event: String?, data: JSONObject?) {
            if (event != SettingIpc.EVENT_DRIVING_RECORDER_CHANGED || refCount.get() <= 0 || data == null) return
            setRecording(data.optBoolean("on", false))
        }
    }

    fun getRecording(): Boolean = recording

    /** One user fewer; the count never drops below zero. */
    fun releaseListener() {
        if (refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) appContext = null
    }

    /** Asks the core for the recorder state; a failed request keeps the last one. */
    fun queryState() {
        val response = runCatching {
            AcCoreServiceClient.getInstance().sendCommand(SettingIpc.CMD_GET_DRIVING_RECORDER, null, 3_000L)
        }.getOrNull() ?: return
        val data = response.data
        if (!response.success || data == null) return
        setRecording(data.optBoolean("recording", data.optBoolean("on", false)))
    }

    private fun setRecording(now: Boolean) {
        if (recording == now) return
        recording = now
        for (listener in listeners) mainHandler.post { listener(now) }
    }
}
