/*
 * Wraps several deferred actions in one Runnable whose kind and fields are fixed by the chosen
 * constructor. The same five slots hold different types per kind, and run casts them back in the
 * order each constructor stored them. The right flag also changes meaning: it is the side for the
 * animation, the icon switch for the picker, and the canceled flag for a load error. Load errors
 * are sent to a listener's onLoadError either with a window and period taken from a Pair, or with
 * those read from an event dispatcher.
 */
package app.launcher.ui

import android.animation.AnimatorSet
import android.util.Pair
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import app.launcher.control.LauncherAction
import app.launcher.control.TouchFrameLayout
import app.pip.PackageNameCallback
import java.io.IOException
import kotlin.jvm.internal.Ref

// kind 0 starts the enter animation, 1 shows the app picker, the rest forward a load error.
class DispatchRunnable private constructor(
    val kind: Int,
    val right: Boolean,
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?
) : Runnable {

    /**
     * Kind 0 stores handle, enterCancelled, card, root and enterAnim in arg0 through arg4, and
     * effectiveRight becomes right.
     */
    constructor(handle: Ref.ObjectRef<AppDialog>, enterCancelled: Ref.BooleanRef, card: View, root: TouchFrameLayout, effectiveRight: Boolean, enterAnim: Ref.ObjectRef<AnimatorSet?>) : this(0, effectiveRight, handle, enterCancelled, card, root, enterAnim)

    /**
     * Kind 1: showIcons goes into right, and title moves ahead of labelComparator in the slots
     * (arg2, arg3), matching the casts in run.
     */
    constructor(activity: AppCompatActivity, apps: List<*>, showIcons: Boolean, title: String, labelComparator: Comparator<*>?, onPicked: LauncherAction) : this(1, showIcons, activity, apps, title, labelComparator, onPicked)

    /**
     * The caller's id becomes the kind and canceled becomes right; kind 2 expects owner to be the
     * listener and target a Pair, any other kind expects owner to be an event dispatcher and
     * target the listener.
     */
    constructor(owner: Any?, target: Any?, loadInfo: LoadEventInfo, loadData: MediaLoadData, e: IOException, canceled: Boolean, id: Int) : this(id, canceled, owner, target, loadInfo, loadData, e)

    override fun run() {
        when (this.kind) {
            0 -> {
                val handle = arg0 as Ref.ObjectRef<AppDialog>
                val enterCancelled = arg1 as Ref.BooleanRef
                val card = arg2 as View
                val root = arg3 as TouchFrameLayout
                val enterAnim = arg4 as Ref.ObjectRef<AnimatorSet?>
                val dialog = handle.element
                // handle must be set before this runs; the animation starts only while the dialog
                // is open and entry has not been cancelled.
                if (dialog!!.isOpen() && !enterCancelled.element) {
                    val showAnimation = PromptDialogUtil.startShowAnimation(card, root, right, CacheEntry2(enterCancelled, 1))
                    // enterAnim is overwritten only when an animation was returned, so a null
                    // result leaves any earlier value in place.
                    if (showAnimation != null) enterAnim.element = showAnimation
                }
            }
            1 -> {
                val activity = arg0 as AppCompatActivity
                val apps = arg1 as List<*>
                val title = arg2 as String
                @Suppress("UNCHECKED_CAST")
                val labelComparator = arg3 as Comparator<Any?>?
                val onPicked = arg4 as LauncherAction
                // A finishing or destroyed activity gets neither a toast nor a dialog.
                if (activity.isFinishing || activity.isDestroyed) return
                if (apps.isEmpty()) {
                    // With an empty list, right picks one of two message resources instead of
                    // opening the picker.
                    val messageRes = if (right) 2131821385 else 2131821384
                    ToastHelper.showResource(activity, false, messageRes)
                } else {
                    // With a comparator the apps are shown in a sorted copy; without one they keep
                    // their given order.
                    DialogHelper.showAppPicker(activity, title, if (labelComparator != null) apps.sortedWith(labelComparator) else apps, null, PackageNameCallback(onPicked, 0))
                }
            }
            2 -> {
                // The forwarder hands the error to the player's analytics listener.
                val listener = arg0 as MediaSourceEventListener
                // The Pair carries the window index as an Int first and a possibly null period id
                // second.
                val pair = arg1 as Pair<*, *>
                val period = pair.first as Int
                val mediaPeriodId = pair.second as MediaSource.MediaPeriodId?
                val loadEventInfo = arg2 as LoadEventInfo
                val mediaLoadData = arg3 as MediaLoadData
                val ioe = arg4 as IOException
                listener.onLoadError(period, mediaPeriodId, loadEventInfo, mediaLoadData, ioe, right)
            }
            else -> {
                // Window index and period id are read from the dispatcher when the runnable runs,
                // not when it was built.
                val dispatcher = arg0 as MediaSourceEventListener.EventDispatcher
                val windowIndex = dispatcher.windowIndex
                val mediaPeriodId = dispatcher.mediaPeriodId
                val listener = arg1 as MediaSourceEventListener
                val loadEventInfo = arg2 as LoadEventInfo
                val mediaLoadData = arg3 as MediaLoadData
                val ioe = arg4 as IOException
                listener.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, ioe, right)
            }
        }
    }
}
