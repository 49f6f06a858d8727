package app.launcher.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import app.localmusic.TaskRunnable
import app.launcher.control.TouchFrameLayout
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Ref

internal class ImeLiftDismissListener(
    private val liftSession: Ref.IntRef,
    private val ownsImeLift: Ref.BooleanRef,
    private val root: TouchFrameLayout,
    private val imeLayoutListener: Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener?>,
    private val imeTarget: View,
    private val activity: HostActivity,
    private val anchorView: View?,
    private val allowDismiss: Ref.BooleanRef,
    private val closing: Boolean,
    private val handle: Ref.ObjectRef<ActiveSession?>,
    private val popup: PopupWindow
) : PopupWindow.OnDismissListener {

    /**
     * Increments liftSession so any session number captured earlier no longer matches.
     */
    override fun onDismiss() {
        liftSession.element++
        if (ownsImeLift.element) {
            // Only the popup that owns the IME lift tears it down, and clearing the flag first
            // makes that happen at most once.
            ownsImeLift.element = false
            PromptDialogUtil.dismissLiftFocusSink()
            ViewCompat.setOnApplyWindowInsetsListener(root, null)
        }
        val listener = imeLayoutListener.element
        if (listener != null) {
            // Removing a listener from a dead ViewTreeObserver throws IllegalStateException, hence
            // the isAlive check.
            if (root.viewTreeObserver.isAlive) {
                root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
            imeLayoutListener.element = null
        }
        // Resets the lift offset on imeTarget and drops its size-handler tag.
        imeTarget.translationY = 0f
        imeTarget.setTag(R.id.anchor_size_handler, null)
        PromptDialogUtil.shownDialog
        PromptDialogUtil.hideKeyboard(activity, root, anchorView)
        // If dismissal was not allowed and neither the popup nor the activity is closing, a posted
        // TaskRunnable takes over instead of ending the session.
        if (
            !allowDismiss.element &&
            !closing &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            root.post(
                TaskRunnable(
                    activity,
                    popup,
                    root,
                    imeTarget,
                    4
                )
            )
        } else {
            // handle 是延迟初始化的会话，未赋值时按 lateinit 语义抛出
            val s = handle.element
                ?: throw UninitializedPropertyAccessException("lateinit property handle has not been initialized")
            // Clear the shared references only while they still point at this session, so a newer
            // dialog is kept.
            if (PromptDialogUtil.shownDialog === s) {
                PromptDialogUtil.shownDialog = null
            }
            if (PromptDialogUtil.pendingDialog === s) {
                PromptDialogUtil.pendingDialog = null
            }
            // The dismissed flag makes the session listener fire at most once.
            if (!s.dismissed) {
                s.dismissed = true
                s.onDismissListener?.onDismiss(s)
            }
        }
    }
}
