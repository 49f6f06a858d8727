/*
 * Delivers asynchronous results back to the screen that asked for them. One callback type serves a
 * notice card, three picker activities and AC state forwarding. Each instance keeps a request id,
 * and most branches drop a result whose id no longer matches the target's current request. Picker
 * results either refresh the existing adapter or repopulate from the snapshot. After that, the
 * content view is shown and the loading state finished.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import app.boot.NavBarAcBridge
import app.boot.StateOwner
import app.launcher.ShortcutPickerSnapshot
import app.launcher.task.DispatchTask
import app.launcher.nav.NavAppPickerSnapshot
import app.music.MusicAppPickerSnapshot
import app.music.MusicAppResolver
import app.launcher.ui.AppAboutNotice as NoticeResult
import com.fenvevia.qiangu.launcher.MusicAppPickerActivity
import com.fenvevia.qiangu.launcher.NavAppPickerActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity
import com.fenvevia.qiangu.launcher.ac.AcStateSnapshot
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [kind] 0 = notice card, 1 = music picker, 2 = nav picker, 3 = AC state dispatch,
 * otherwise shortcut picker.
 */
class PickerResultCallback
/**
 * target and extra are stored untyped, and each branch of invoke casts them back. A kind paired
 * with mismatched types fails with a ClassCastException on the first result.
 */
private constructor(
    val kind: Int,
    val requestId: Int,
    val target: Any,
    val extra: Any,
) : (Any?) -> Unit {

    // AC dispatch: the label becomes the target and the handled flag the extra.
    constructor(requestId: Int, label: String, handled: AtomicBoolean) :
        this(3, requestId, label, handled)

    constructor(panel: HubSettingsPanel, card: View, requestId: Int) :
        this(0, requestId, panel, card)

    // The caller chooses the kind. Kinds 1, 2 and others expect the matching picker activity as
    // the target and its controller as the extra.
    constructor(activity: StateOwner, requestId: Int, extra: Any, kind: Int) :
        this(kind, requestId, activity, extra)

    override fun invoke(`$result`: Any?) {
        when (kind) {
            0 -> {
                val notice = `$result` as NoticeResult
                val activePanel = target as HubSettingsPanel
                // Stale results are dropped: only the request equal to the panel's last selected
                // index binds the notice and updates the dock card link.
                if (requestId == activePanel.lastSelectedIndex) {
                    val card = extra as View
                    activePanel.bindNotice(card, notice)
                    activePanel.updateDockCardLink(card)
                }
            }
            1 -> {
                val result = `$result` as MusicAppPickerSnapshot
                val activity = target as MusicAppPickerActivity
                // Results for an older request, or for a finishing activity, are ignored.
                if (requestId == activity.currentRequestId && !activity.isFinishing()) {
                    val cache = extra as MusicCoverController
                    val adapter = activity.adapter
                    // The same snapshot instance with an existing adapter means the data is
                    // already bound, so the list is only redrawn. Otherwise the list is
                    // repopulated and the snapshot remembered.
                    if (activity.lastSnapshot === result && adapter != null) {
                        adapter.notifyDataSetChanged()
                        val contentView = activity.contentView
                        if (contentView != null) {
                            val messageView = contentView.findViewById<TextView>(R.id.lockscreen_pin_error)
                            if (messageView != null) {
                                // The count comes from MusicAppResolver using the controller's
                                // context, not from the snapshot.
                                val packageCount = MusicAppResolver.getMusicPackages(cache.context).size
                                messageView.text = cache.context.getString(R.string.picker_items_count, packageCount)
                            }
                        }
                    } else {
                        activity.populate(cache, result)
                        activity.lastSnapshot = result
                    }
                    // The content is shown and loading finished on both paths, but only when a
                    // content view exists.
                    val contentView2 = activity.contentView
                    if (contentView2 != null) {
                        DialogHelper.showContent(activity, contentView2)
                        activity.loading.finish()
                    }
                }
            }
            2 -> {
                val result = `$result` as NavAppPickerSnapshot
                val activity = target as NavAppPickerActivity
                if (requestId == activity.currentRequestId && !activity.isFinishing()) {
                    val adapter = activity.adapter
                    if (activity.lastSnapshot === result && adapter != null) {
                        adapter.notifyDataSetChanged()
                    } else {
                        activity.populate(extra as HomeCompanyNavigator, result)
                        activity.lastSnapshot = result
                    }
                    val contentView = activity.contentView
                    if (contentView != null) {
                        DialogHelper.showContent(activity, contentView)
                        activity.loading.finish()
                    }
                }
            }
            3 -> {
                val result = `$result` as AcStateSnapshot
                val handler = NavBarAcBridge.mainHandler
                // No staleness check here: the result is posted to the main handler with the
                // request id, label and handled flag.
                handler.post(DispatchTask(requestId, result, target as String, extra as AtomicBoolean))
            }
            else -> {
                val result = `$result` as ShortcutPickerSnapshot
                val activity = target as ShortcutPickerActivity
                // Same refresh-or-repopulate flow as the nav picker, using ShortcutBarController
                // as the source.
                if (requestId == activity.currentRequestId && !activity.isFinishing()) {
                    val adapter = activity.adapter
                    if (activity.lastSnapshot === result && adapter != null) {
                        adapter.notifyDataSetChanged()
                    } else {
                        activity.populate(extra as ShortcutBarController, result)
                        activity.lastSnapshot = result
                    }
                    val contentView = activity.contentView
                    if (contentView != null) {
                        DialogHelper.showContent(activity, contentView)
                        activity.loading.finish()
                    }
                }
            }
        }
    }
}
