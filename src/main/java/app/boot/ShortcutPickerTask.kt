/*
 * Groups many ShortcutPickerActivity callbacks into one class, where kind chooses both the body
 * and the return value. Some kinds return Unit after going home, reloading or binding. Others
 * return a Boolean liveness check, the cached entries or ShortcutRepository results.
 */
package app.boot

import app.launcher.ui.NoticeToast
import app.shortcut.ShortcutRepository
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity

/**
 * ShortcutPickerTask — no-argument callbacks of ShortcutPickerActivity, selected by [kind].
 */
class ShortcutPickerTask(
    val activity: ShortcutPickerActivity,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> { ShortcutPickerActivity.returnHome(); Unit }
        1 -> { activity.reloadList(); Unit }
        2 -> { activity.isFinishing }
        3 -> { ShortcutPickerActivity.returnHome(); Unit }
        4 -> {
            val activity = activity
            // Once the exit animation is done, a kind 3 task runs and returns home.
            activity.exitAnimator.whenDone(ShortcutPickerTask(activity, 3))
            Unit
        }
        5 -> {
            val p = activity
            // Binding happens only when the picker is live, has a catalog, and the registered
            // MainActivity is also live. Otherwise nothing changes.
            if (!p.isFinishing && !p.isDestroyed) {
                val catalog = p.catalog
                if (catalog != null) {
                    val host = (ActivityRegistry.mainActivity?.get() as MainActivity?)
                        ?.takeIf { !it.isFinishing && !it.isDestroyed }
                    if (host != null) {
                        p.bind(host.shortcutHost(), catalog)
                    }
                }
            }
            Unit
        }
        6 -> { activity.reloadList(); Unit }
        7 -> { activity.cachedEntries }
        8 -> { !activity.isFinishing && !activity.isDestroyed }
        9 -> {
            // A missing cache gives ShortcutRepository.EMPTY rather than null.
            ShortcutRepository.loadCached(activity) ?: ShortcutRepository.EMPTY
        }
        10 -> { ShortcutRepository.queryApps(activity.applicationContext) }
        11 -> {

            ShortcutRepository.queryShortcuts(activity.applicationContext)
        }
        12 -> { ShortcutPickerActivity.returnHome(); Unit }
        else -> {
            val activity = activity
            // Any other kind shows a notice, then returns home through a kind 12 task after the
            // exit animation finishes.
            NoticeToast.show(activity, false, 2131821351)
            activity.exitAnimator.whenDone(ShortcutPickerTask(activity, 12))
            Unit
        }
    }
}
