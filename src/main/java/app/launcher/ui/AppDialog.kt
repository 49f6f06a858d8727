package app.launcher.ui

import android.content.DialogInterface
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import app.callback.ValueProvider

/**
 * Handle of one prompt shown by [PopupController] in a popup window. Dismissing it runs the
 * popup's close animation; the dismiss listener fires at most once, guarded by [dismissed].
 */
class AppDialog(
    val popupWindow: PopupWindow,
    val titleView: TextView,
    val customHeader: TextView?,
    private val dismissAction: ValueProvider
) : DialogInterface {
    /** The inflated dialog card inside the popup's scrim. */
    var rootView: View? = null

    /** Binds the prompt's icon, texts and buttons to the current theme. */
    var binder: PromptViewBinder? = null

    var dismissListener: DialogInterface.OnDismissListener? = null

    var onDismissListener: DialogInterface.OnDismissListener?
        get() = dismissListener
        set(value) {
            dismissListener = value
        }

    var onDismiss: DialogInterface.OnDismissListener?
        get() = dismissListener
        set(value) {
            dismissListener = value
        }

    @JvmName("changeOnDismissListener")
    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    @Volatile var dismissed = false

    /** Set while the close animation runs, so a second dismiss skips straight to the end. */
    @Volatile var isClosing = false

    fun setTransitioning(transitioning: Boolean) {
        isClosing = transitioning
    }

    fun isShowing(): Boolean = popupWindow.isShowing

    fun isVisible(): Boolean = popupWindow.isShowing

    fun isOpen(): Boolean = popupWindow.isShowing && !isClosing && !dismissed

    /** Still on screen and not on its way out, so a caller may reuse it. */
    val isActive: Boolean get() = isOpen()

    /** False once the close animation runs: the prompt is already leaving. */
    val isDismissable: Boolean get() = !isClosing

    /** Run when the host comes back to the front, so the prompt can restyle itself. */
    var onBringToFront: (() -> Unit)? = null

    /** Brings an open prompt back up: its window is refreshed and [onBringToFront] runs. */
    fun present() {
        if (!isOpen()) return
        popupWindow.update()
        onBringToFront?.invoke()
    }

    /** The line under the title; hidden when blank or when the prompt has no such header. */
    fun setSubtitle(subtitle: CharSequence?) {
        val header = customHeader ?: return
        header.text = subtitle
        header.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
        titleView.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    override fun dismiss() {
        dismissAction.invoke()
    }

    override fun cancel() = dismiss()
}

typealias ActiveSession = AppDialog
