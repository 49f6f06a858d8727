/*
 * Dialog button listener that runs one of three jobs against a DeskPanelController page and its
 * root view. Results and progress are reported through ActivityHelper tips. The page's checking
 * and ignoreCoverChange fields are state shared with the page.
 */
package app.launcher.ui

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import app.music.CallbackRunnable
import app.settings.BackgroundTask
import app.launcher.BackgroundTasks
import app.steeringwheel.SteeringWheelKey
import app.steeringwheel.SwcControl
import app.boot.LauncherHelper
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.R

/**
 * 对话框按钮回调。按 [action] 区分：
 * - 0: 清除所有方向盘按键映射并刷新面板
 * - 1: 提交后台任务；已在进行中时只提示
 * - 其它: 在后台线程清除歌词缓存
 */
internal class DialogActionListener(
    private val page: DeskPanelController,
    private val root: View,
    private val action: Int
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        when (action) {
            0 -> {
                val activity = page.activity
                // Migration runs before the removals, so the keys below are cleared from the prefs
                // as migration leaves them.
                SwcControl.migrateLegacyPrefs(activity)
                val prefs = activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                prefs.edit().apply {
                    SteeringWheelKey.listAssistKeysExcluded().forEach { key ->
                        remove("swc_mapping_" + key.key)
                    }
                    // Key 312 is removed in addition to the keys from the listed assist keys.
                    remove("swc_mapping_312")
                    apply()
                }
                // Only one of the two steps runs: either the voice long AC panel is turned off, or
                // a nav relayout is requested directly.
                if (SwcControl.isVoiceLongAcPanelEnabled(activity)) {
                    SwcControl.setVoiceLongAcPanel(activity, false)
                } else {
                    LauncherHelper.requestNavRelayout()
                }
                Log.i("SwcControl", "cleared all mappings")
                // 复位开关时屏蔽其变更回调
                root.findViewById<ToggleSwitch>(R.id.cover_change_btn)?.let { toggle ->
                    page.ignoreCoverChange = true
                    toggle.setChecked(false)
                    page.ignoreCoverChange = false
                }
                // The theme list and count label are rebuilt after the mappings are gone, so they
                // reflect the cleared state.
                page.buildThemeList(root)
                page.refreshCountLabel(root)
            }

            1 -> {
                // checking blocks a second submission while one is running. This class sets
                // checking to true but never clears it.
                if (page.checking) {
                    ActivityHelper.showResource(page.activity, false, R.string.action_wait_to_finish)
                    return
                }
                page.checking = true
                ActivityHelper.showResource(page.activity, false, R.string.action_wait_to_finish)
                val callback = BootAppSelectionCallback(page, root, 0)
                // Each submission takes a fresh id from the shared atomic counter.
                val requestId = BackgroundTasks.requestCounter.incrementAndGet()
                val appContext = page.activity.applicationContext
                try {
                    BackgroundTasks.executor.execute(BackgroundTask(requestId, appContext, callback, 1))
                } catch (e: Throwable) {
                    // 提交失败时改为投递回调
                    BackgroundTasks.mainHandler.post(CallbackRunnable({ updated -> callback(updated) }, 2))
                }
            }

            else -> {
                val activity = page.activity
                ActivityHelper.showResource(activity, false, R.string.lyric_cache_clearing)
                try {
                    // PanelRunnable with mode 3 does the clearing on a named thread. If starting
                    // the thread throws, the failure tip replaces the clearing tip shown above.
                    Thread(PanelRunnable(page, root, 3), "lyric-cache-clear").start()
                } catch (e: Throwable) {
                    ActivityHelper.showResource(activity, false, R.string.lyric_cache_clear_failed)
                }
            }
        }
    }
}
