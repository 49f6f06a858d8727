package app.boot

import android.content.Intent
import android.util.Log
import android.view.View
import app.launcher.nav.NavShortcuts
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R

/**
 * Tap on one of the nav bar's four app slots: the app stored for slot [index] is launched. A slot
 * whose app cannot be launched any more is cleared and the bar is refreshed.
 */
class ShortcutClickListener(val owner: NavBarOverlay, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val ctx = owner.context
        val pkg = NavShortcuts.getShortcutPackage(ctx, index) ?: return
        val intent = ctx.packageManager.getLaunchIntentForPackage(pkg)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        val launched = intent != null && runCatching { ctx.startActivity(intent) }
            .onFailure { Log.w("NavBarShortcut", "launch $pkg failed: ${it.message}") }
            .isSuccess
        if (launched) {
            Analytics.track(pkg)
            Analytics.markAppLaunch()
            return
        }
        NavShortcuts.setShortcutPackage(index, ctx, null)
        owner.updateItemVisibility()
        ToastHelper.showResource(ctx, false, R.string.applist_error_open)
    }
}
