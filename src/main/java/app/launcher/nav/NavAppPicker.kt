/*
 * Holds the picker's shared state, builds icon-bearing rows from resolved apps and starts the
 * standalone picker activity. PickerDialogTask sets the dialog, adapter and request id.
 * AppListTask and NavBarTask read them to decide whether a pending result still belongs to the
 * open dialog.
 */
package app.launcher.nav

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.launcher.ui.AppDialog
import app.launcher.ui.AppListAdapter
import app.launcher.ui.AppPickerRow
import app.launcher.ui.AppUtils
import app.launcher.ui.HomeCompanyNavigator
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.NavAppPickerActivity
import java.lang.ref.WeakReference

/**
 * 导航 App Picker 的共享状态：主线程 Handler、当前弹窗 / adapter / 请求号，以及候选列表构建。
 */
object NavAppPicker {
    /**
     * Bound to the main looper, so every task posted here runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    var pickerActivityRef: WeakReference<HomeCompanyNavigator?> = WeakReference(null)

    var pickerDialog: AppDialog? = null

    var pickerAdapter: AppListAdapter? = null

    /**
     * PickerDialogTask increments this each time it shows a picker dialog. Tasks compare their own
     * id with it and drop results that no longer match.
     */
    var pickerRequestId: Int = 0

    /** ResolveInfo → 名称 + 图标 的列表构建；取不到图标的条目跳过 */
    fun buildAppList(activity: MainActivity, ResolveInfos: List<ResolveInfo>): ArrayList<AppPickerRow> {
        val pm = activity.packageManager
        val results = ArrayList<AppPickerRow>()
        for (launchInfo in ResolveInfos) {
            // A null or blank label falls back to the package name.
            val label = launchInfo.loadLabel(pm)?.toString().orEmpty()
            val name = if (label.isBlank()) launchInfo.activityInfo.packageName else label
            // 先查图标缓存，未命中再依次尝试 loadAppIcon → loadIcon
            val icon = AppUtils.getCachedIcon(activity, launchInfo)
                ?: runCatching { AppUtils.loadAppIcon(activity, launchInfo) }.getOrNull()
                ?: runCatching { launchInfo.loadIcon(pm) }.getOrNull()
            // Entries with no icon from any of the three sources are left out, so the result can
            // be shorter than the input. Input order is kept.
            if (icon != null) {
                results.add(AppPickerRow(launchInfo, name, icon))
            }
        }
        return results
    }

    fun launchPickerActivity(appContext: Context) {
        try {
            val activeRef = NavAppPickerActivity.currentRef

            val intent = Intent(appContext.applicationContext, NavAppPickerActivity::class.java).apply {
                // NEW_TASK is needed because the caller passes an application context, not an
                // activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            // Any failure to start the activity is caught and logged. The caller gets no result
            // either way.
            appContext.startActivity(intent)
        } catch (throwable: Throwable) {
            Log.w("NavAppPicker", "Failed to start picker activity", throwable)
        }
    }
}
