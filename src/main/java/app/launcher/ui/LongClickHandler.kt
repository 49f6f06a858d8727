/*
 * Sends a long press to one of four actions chosen by kind. Kinds 0, 1 and 2 open a picker on the
 * matching controller. Any other kind treats target as a SystemStatusPanel and may ask for local
 * ADB authorization. target must have the type its kind expects, or the cast throws.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import app.boot.LauncherHelper
import app.launcher.nav.SystemStatusPanel
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * LongClickHandler —— 通用长按监听器，按 kind 分派到对应控制器的动作。
 */
class LongClickHandler(
    val kind: Int,
    val target: Any
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        when (kind) {
            0 -> (target as MusicCoverController).showAppPicker()
            1 -> (target as HomeCompanyNavigator).pickNavApp()
            2 -> (target as ShortcutBarController).openShortcutPicker()
            else -> {
                val self = target as SystemStatusPanel
                // 本机 ADB 未授权时才发起授权
                val ctx = self.context
                if (!ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("local_adb_authorized", false)) {
                    // 优先使用仍存活的 MainActivity，否则退回到 context 本身
                    val mainActivity = (LauncherHelper.mainActivityRef?.get() as MainActivity?)
                        ?.takeIf { !it.isFinishing && !it.isDestroyed }
                    // A MainActivity that is still alive is preferred. When neither candidate is
                    // alive, no request is made.
                    val anchor: HostActivity? = mainActivity
                        ?: (ctx as? HostActivity)?.takeIf { !it.isFinishing && !it.isDestroyed }
                    if (anchor != null) AppUtils.requestAdbAuthorization(anchor)
                }
            }
        }
        // Every branch returns true, so the long press is always reported as consumed.
        return true
    }
}
