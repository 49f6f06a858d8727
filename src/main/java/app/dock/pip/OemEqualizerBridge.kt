/*
 * Owns the equalizer push pipeline. scheduleLevelSync queues an EqualizerPushTask on a private
 * background handler. The task calls applyEqualizer, which builds a five-value JSON array and
 * sends it through CoreCommandBridge. Failures go to reportFailure. The handler, the failure flag
 * and the pending task are shared mutable state that the tasks read and write.
 */
package app.dock.pip

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.log.Logger
import app.notify.Notifier
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

// 把用户的 31 段 UI 均衡压缩成车机 setOemEqualizer 原生接口需要的 5 段 (1-30)。
// 先按固定频带分组取峰值，夹到 ±1500 后线性映射；BASS 只改前两段。
object OemEqualizerBridge {

    /**
     * Indices into the 31-band input, in groups of 6, 6, 7, 6 and 6. Together they cover 0..30
     * with no gaps, one group per output value.
     */
    val bandGroups = arrayOf(
        intArrayOf(0, 1, 2, 3, 4, 5),
        intArrayOf(6, 7, 8, 9, 10, 11),
        intArrayOf(12, 13, 14, 15, 16, 17, 18),
        intArrayOf(19, 20, 21, 22, 23, 24),
        intArrayOf(25, 26, 27, 28, 29, 30)
    )

    fun applyEqualizer(
        context: Context,
        enabled: Boolean,
        bands: IntArray,
        bassStrength: Int
    ): Boolean {
        CoreCommandBridge.ensureShellCoreConnected(context.applicationContext)
        val values = JSONArray()
        // When disabled, or given fewer than 31 bands, every output is the flat midpoint 15. Bass
        // is added only when enabled: bass 1000 gives 30, 25, 15, 15, 15.
        if (!enabled || bands.size < 31) {
            if (enabled && bassStrength > 0) {
                repeat(5) { values.put(15) }
                applyBassBoost(values, bassStrength)
            } else {
                repeat(5) { values.put(15) }
            }
        } else {
            for (group in bandGroups) {
                var maxDb = Int.MIN_VALUE
                for (index in group) {
                    val value = bands.getOrElse(index) { 0 }
                    if (value > maxDb) {
                        maxDb = value
                    }
                }
                maxDb = maxDb.coerceIn(-1500, 1500)
                // Maps -1500..1500 linearly onto 1..30 with rounding. -1500 gives 1, 0 gives 15.5
                // rounded to 16, and 1500 gives 30.
                val oemValue = ((maxDb - -1500) / 3000f * 29 + 1).roundToInt().coerceIn(1, 30)
                values.put(oemValue)
            }
            applyBassBoost(values, bassStrength)
        }

        val params = JSONObject()
            .put("enabled", enabled)
            .put("bands", values)
        // 失败时记录错误并上报一次失败提示
        val result = CoreCommandBridge.sendCommandWithRetry(context, "setOemEqualizer", params)
        return if (result.success) {
            Log.i("OemEqBridge", "oem eq ok enabled=$enabled bass=$bassStrength bands=$values")
            true
        } else {
            Logger.e("OemEqBridge: oem eq fail: " + result.error)
            reportFailure(result.error ?: "unknown")
            false
        }
    }

    // BASS 施加到低频两段：在现有值上抬升前两段，并夹到 1..30。
    fun applyBassBoost(values: JSONArray, bassStrength: Int) {
        if (bassStrength <= 0 || values.length() < 2) {
            return
        }
        // Strength is divided by 1000, so 500 lifts the first value by 8 (7.5 rounded) and the
        // second by 5. applyEqualizer always fills five values before calling here.
        val boost = bassStrength / 1000f
        val firstBoost = (15 * boost).roundToInt()
        val secondBoost = (10 * boost).roundToInt()
        values.put(0, (values.optInt(0, 15) + firstBoost).coerceIn(1, 30))
        values.put(1, (values.optInt(1, 15) + secondBoost).coerceIn(1, 30))
    }

    /** Queues a push of [levels]; a newer push replaces one still waiting, so only the latest is sent. */
    fun scheduleLevelSync(context: Context, enabled: Boolean, levels: IntArray, bass: Int) {
        // removeCallbacks only drops a task that has not started yet. A task already running is
        // stopped by its own pendingPush checks instead. The levels are copied so later edits by
        // the caller cannot change what is sent.
        pendingPush?.let(handler::removeCallbacks)
        val task = EqualizerPushTask(context.applicationContext, enabled, levels.copyOf(), bass)
        pendingPush = task
        handler.post(task)
    }

    // 每轮只提示一次，推送成功后 failureReported 会被清除
    fun reportFailure(reason: String) {
        if (failureReported) {
            return
        }
        failureReported = true
        Notifier.show("原厂均衡写不进去：$reason")
    }

    /**
     * Pushes and their delayed retries all run one after another on this single background thread,
     * off the caller's thread.
     */
    val handler = Handler(HandlerThread("oem-eq").apply { start() }.looper)
    var failureReported = false
    var pendingPush: EqualizerPushTask? = null
}
