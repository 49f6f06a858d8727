package app.boot

import android.app.ActivityManager
import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Background work of the nav bar's system-status panel. */
object BackgroundExecutor {

    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor(BootThreadFactory(9))

    /** The SoC name, resolved once per process. */
    @Volatile @JvmField var cachedChipName: String? = null

    /** The previous /proc/stat totals; CPU use is the busy share since that reading. */
    private var lastCpuTotal = 0L
    private var lastCpuIdle = 0L

    /** Reads CPU use since the previous call and, when [includeMemory], the memory in use. */
    @Synchronized
    fun readUsage(context: Context, includeMemory: Boolean): UsageSnapshot {
        val cpu = runCatching {
            val fields = File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+")).drop(1).map { it.toLong() }
            val idle = fields[3] + fields.getOrElse(4) { 0L }
            val total = fields.sum()
            val deltaTotal = total - lastCpuTotal
            val deltaIdle = idle - lastCpuIdle
            lastCpuTotal = total
            lastCpuIdle = idle
            if (deltaTotal <= 0L) null else (((deltaTotal - deltaIdle) * 100L) / deltaTotal).toInt().coerceIn(0, 100)
        }.getOrNull()
        val memory = if (!includeMemory) null else runCatching {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(info)
            if (info.totalMem <= 0L) null else (((info.totalMem - info.availMem) * 100L) / info.totalMem).toInt().coerceIn(0, 100)
        }.getOrNull()
        return UsageSnapshot(cpu, memory)
    }

    /** A percentage for the panel, "--" when it could not be read. */
    fun formatUsage(context: Context, value: Int?): String = if (value == null) "--" else "$value%"
}

/** One reading of the system load: CPU and memory use in percent, null where unreadable. */
data class UsageSnapshot(val cpu: Int?, val memory: Int?)
