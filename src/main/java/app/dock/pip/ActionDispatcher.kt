/*
 * A single-argument function whose kind, fixed at construction, picks one job: reading a saved
 * equalizer band as text, running a local music rescan, or turning one of five item types into a
 * display string. The argument is cast without a check, so a wrong type throws ClassCastException.
 */
package app.dock.pip

import com.fenvevia.qiangu.launcher.R
import android.content.Context
import android.content.pm.ResolveInfo
import app.launcher.ui.AppListHelper
import app.launcher.ui.PinnedItem
import app.launcher.ui.PinnedItemRegistry
import app.localmusic.LocalMusicScanner
import app.solvivia.ActionItem
import app.solvivia.VehicleRule
import app.solvivia.SeatLevels
import app.solvivia.TrackInfo

// 按 kind 分派的单参数回调，多处共用同一个类
class ActionDispatcher(
    private val context: Context,
    private val kind: Int
) : (Any?) -> Any {
    override fun invoke(p: Any?): Any {
        when (kind) {
            // kind=0 读取试听均衡器波段值
            0 -> {
                val band = (p as Number).toInt()
                val key = "band_$band"
                val prefs = context.applicationContext
                    .getSharedPreferences("equalizer_trial", Context.MODE_PRIVATE)
                // The saved Int is narrowed to Short, so 70000 reads back as "4464". A missing key
                // gives "0".
                return if (prefs.contains(key)) prefs.getInt(key, 0).toShort().toInt().toString() else (0).toString()
            }

            // kind=1 取出待重扫标记后扫描本地音乐，需要时提交
            1 -> {
                val pending: Boolean
                // Reading and clearing the rescan request in one locked block keeps a request from
                // being lost between the two steps.
                synchronized(LocalMusicScanner.lock) {
                    LocalMusicScanner.dirty = false
                    pending = LocalMusicScanner.pendingRescan
                    LocalMusicScanner.pendingRescan = false
                }
                // Commit runs if scan returns true, or if nothing set the dirty flag again during
                // the scan.
                if (LocalMusicScanner.scan(context, pending) || !LocalMusicScanner.isDirty()) {
                    LocalMusicScanner.commit()
                }
                return Unit
            }

            // kind=2 标签取 app 显示标签
            2 -> return AppListHelper.getLabel(context, p as ResolveInfo)

            // kind=3 标签取 PinnedItem 解析后的标题
            3 -> return PinnedItemRegistry.resolve(context, p as PinnedItem)

            // kind=4 标签取 ActionItem 本地化文案
            4 -> return SeatLevels.formatAction(context, p as ActionItem)

            // kind=5 标签取 TrackInfo 带数量的本地化描述
            5 -> {
                val t = p as TrackInfo
                val resId = if (t.plural) R.string.audio_effect_track_plural else R.string.audio_effect_track_single
                return context.getString(resId, t.count)
            }

            // kind=6 及其余：标签取 AutoRule 的人类可读描述
            else -> return SeatLevels.triggerLabel(context, p as VehicleRule)
        }
    }
}
