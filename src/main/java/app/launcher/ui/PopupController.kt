/*
 * Builds modal prompt dialogs and shows them in a full-screen PopupWindow over a HostActivity, and
 * holds the sizing, keyboard and animation helpers those dialogs use. showPromptDialog inflates
 * the card, fills the icon, title, message or custom content and buttons, and wraps the card in a
 * dimmed TouchFrameLayout. It then builds an AppDialog whose dismiss action, dismiss listener and
 * show action share a set of Ref holders created fresh for each call. The other show overloads
 * resolve a HostActivity from any context through hostFor and forward with preset arguments.
 * fitContentHeight and applyScrollHeight cap the card's height to the space on screen, while
 * computeMaxHeight and getImeTopFromA11y work out how far up the keyboard reaches. Before a new
 * prompt opens, pendingDialog and shownDialog let it dismiss the earlier ones.
 */
package app.launcher.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.accessibility.AccessibilityWindowInfo
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R

import app.boot.Analytics
import app.boot.LanguageManager
import app.boot.LauncherSystemBars
import app.callback.ValueProvider
import app.dock.pip.DismissAction
import app.launcher.control.TouchFrameLayout
import app.launcher.task.ButtonClickListener2
import app.launcher.task.DialogClickListener
import app.localmusic.TaskRunnable
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min

/**
 * A singleton whose own state is limited to the volatile dialog fields, cachedHelper and fixed
 * interpolators and delays. All per-dialog state lives in the Ref holders that each
 * showPromptDialog call creates and hands to its listener objects.
 */
object PopupController {

    // Dismissed whenever a new prompt dialog opens
    @Volatile @JvmField var pendingDialog: AppDialog? = null
    // Dismissed only when a new primary prompt dialog opens
    @Volatile @JvmField var shownDialog: AppDialog? = null

    /**
     * Builds a dialog and shows it at once when the anchor view is attached. Otherwise it posts
     * the show to the anchor. It returns null when the activity is finishing or destroyed, or when
     * no anchor view exists. It throws when both message and contentView are null. The returned
     * AppDialog may not be showing yet if the show was deferred.
     */
    @JvmStatic
    fun showPromptDialog(
        activity: HostActivity,
        title: String = "",
        message: CharSequence? = null,
        contentView: View? = null,
        level: AlertLevel,
        positiveText: String?, positiveListener: DialogInterface.OnClickListener? = null,
        negativeText: String? = null, negativeListener: DialogInterface.OnClickListener? = null,
        neutralText: String? = null, neutralListener: DialogInterface.OnClickListener? = null,
        contentIsInteractive: Boolean = false,
        cancelable: Boolean = true,
        gravity: Int = Gravity.CENTER,
        dialogTopMargin: Int = 0,
        isPrimary: Boolean = true,
        dialogWidth: Int = 0,
        contentMaxHeightDp: Int = 0,
        scrollEnabled: Boolean = false,
        dismissOnPositive: Boolean = true,
        adjustForKeyboard: Boolean = true,
        styledButtons: Boolean = false
    ): AppDialog? {
        // This return comes before any earlier dialog is dismissed, so nothing is inflated or
        // closed for an activity that is going away.
        if (activity.isFinishing || activity.isDestroyed) return null
        // An empty message string counts as present. The call is rejected only when message and
        // contentView are both null.
        if (message == null && contentView == null) {
            throw IllegalArgumentException("BydPromptDialog requires message or contentView")
        }
        // A primary prompt replaces both tracked dialogs. A secondary prompt replaces only
        // pendingDialog, so it can stack over the primary dialog already on screen.
        if (isPrimary) {
            pendingDialog?.dismiss()
            shownDialog?.dismiss()
        } else {
            pendingDialog?.dismiss()
        }

        // The card is inflated with no parent. Its layout params come from the FrameLayout params
        // it receives at rootLayout.addView below.
        val dialogContent = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_controller, null, false)
        LanguageManager.applyLtrToView(dialogContent)
        val iconView = dialogContent.findViewById<ImageView>(R.id.alert_icon)
        val titleView = dialogContent.findViewById<TextView>(R.id.prompt_title)
        val messageView = dialogContent.findViewById<TextView>(R.id.prompt_message)
        val contentFrame = dialogContent.findViewById<FrameLayout>(R.id.custom_content)
        val messageScrollView = dialogContent.findViewById<ScrollView>(R.id.message_scroll)
        val buttonContainer = dialogContent.findViewById<LinearLayout>(R.id.button_container)
        val positiveButton = dialogContent.findViewById<Button>(R.id.btn_positive)
        val neutralButton = dialogContent.findViewById<Button>(R.id.btn_neutral)
        val negativeButton = dialogContent.findViewById<Button>(R.id.btn_negative)

        // The tint list is cleared before each drawable is set; otherwise the button tint would
        // recolour the drawable backgrounds.
        positiveButton.backgroundTintList = null
        positiveButton.background = activity.getDrawable(R.drawable.btn_lay)
        neutralButton.backgroundTintList = null
        neutralButton.background = activity.getDrawable(R.drawable.btn_lay2)
        negativeButton.backgroundTintList = null
        negativeButton.background = activity.getDrawable(R.drawable.btn_lay2)
        listOf(positiveButton, neutralButton, negativeButton).forEach { button ->
            button.gravity = Gravity.CENTER
            button.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

        // The alert level picks the icon. ERROR and NONE both hide it, so those dialogs show no
        // icon.
        when (level) {
            AlertLevel.INFO -> {
                iconView.visibility = View.VISIBLE
                iconView.setImageResource(R.drawable.ic_info)
            }
            AlertLevel.WARNING -> {
                iconView.visibility = View.VISIBLE
                iconView.setImageResource(R.drawable.ic_c_error)
            }
            AlertLevel.ERROR, AlertLevel.NONE -> {
                iconView.visibility = View.GONE
            }
        }

        // A blank title, including the default empty string, removes the title row rather than
        // leaving an empty line.
        if (title.isBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        }

        // A width of zero or less falls back to the default width from AppUtils.
        val effectiveWidth = if (dialogWidth > 0) dialogWidth else AppUtils.defaultWidth(activity)
        // A negative height cap is treated as 0, which means no cap.
        val maxContentHeight = contentMaxHeightDp.coerceAtLeast(0)
        // The scrolling layout is used only when the caller asks for it, gives a positive cap and
        // supplies custom content, and the layout has the message scroll view. Plain messages
        // never take this path.
        val usesScrollView = scrollEnabled && maxContentHeight > 0
                && contentView != null && messageScrollView != null

        // Custom content replaces the message text. Its height is MATCH_PARENT in scrolling mode,
        // so it fills the weighted frame set up below; otherwise it wraps its content.
        if (contentView != null) {
            messageView.visibility = View.GONE
            contentFrame.visibility = View.VISIBLE
            contentFrame.removeAllViews()
            val height = if (usesScrollView) ViewGroup.LayoutParams.MATCH_PARENT
                         else ViewGroup.LayoutParams.WRAP_CONTENT
            contentFrame.addView(contentView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height))
        } else {
            contentFrame.visibility = View.GONE
            messageView.visibility = View.VISIBLE
            messageView.text = message
        }

        // contentFrame becomes a direct child of the card root, placed just above the button row
        // with height 0 and weight 1. For example, with the buttons at index 4 it is inserted at 4
        // and the buttons move to 5; if the buttons are not found, it is appended at the end.
        if (usesScrollView) {
            // Move the custom content out of the scroll view so it takes the remaining height itself
            val root = dialogContent as ViewGroup
            val trigger = messageScrollView
            val existingParams = trigger.layoutParams as? LinearLayout.LayoutParams
            // The frame reuses the scroll view's top margin, and falls back to 12dp when that view
            // has no LinearLayout params.
            val topMarginPx = existingParams?.topMargin ?: AppUtils.dp(activity, 12)
            (contentFrame.parent as? ViewGroup)?.removeView(contentFrame)
            // Hiding the scroll view makes fitContentHeight take its not-visible branch. That
            // branch sets the card itself to the target height, and the weighted frame absorbs
            // whatever height is left.
            trigger.visibility = View.GONE

            val buttonIndex = root.indexOfChild(buttonContainer)
            val insertIndex = if (buttonIndex >= 0) buttonIndex else root.childCount
            root.addView(contentFrame, insertIndex, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                this.topMargin = topMarginPx
            })
        }

        // The bottom margin is 12dp plus the navigation bar inset, with a negative inset clamped
        // to 0, so the card stays clear of the bar.
        val topMargin = if (dialogTopMargin > 0) dialogTopMargin
                        else AppUtils.dialogTopMargin(activity)
        val navBarHeight = LauncherSystemBars.getNavigationBarInset(activity).coerceAtLeast(0)
        val bottomMargin = AppUtils.dp(activity, 12) + navBarHeight
        // A full-screen scrim that is black at alpha 115 of 255. Because it is clickable and
        // focusable, taps do not reach the activity below, and an outside tap can be handled as a
        // cancel.
        val rootLayout = TouchFrameLayout(activity).apply {
            setBackgroundColor(Color.argb(115, 0, 0, 0))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            isClickable = true
            isFocusable = true
        }
        // The card is marked clickable so it consumes taps inside itself. Without this, such taps
        // would reach the scrim's cancel listener.
        dialogContent.isClickable = true
        val dialogParams = FrameLayout.LayoutParams(effectiveWidth, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            this.gravity = gravity
            this.topMargin = topMargin.coerceAtLeast(0)
            this.bottomMargin = bottomMargin.coerceAtLeast(0)
        }
        rootLayout.addView(dialogContent, dialogParams)

        // The popup is full-screen and focusable (the last argument), so it receives key events. A
        // transparent background and disabled clipping let the scrim extend under the system bars.
        // The window animation style is 0 (none) when dock animations are off.
        val popupWindow = PopupWindow(
            rootLayout,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            true
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setOutsideTouchable(false)
            isClippingEnabled = false
            animationStyle = if (DockCardTransition.isAnimEnabled(activity)) R.style.DockCardWindow else 0
            // Interactive content resizes the window with the keyboard and asks for the keyboard
            // to be shown. Any other content keeps the keyboard hidden.
            softInputMode = if (contentIsInteractive) {
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            } else {
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            }
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        }

        val customHeader = contentView?.findViewById<TextView>(R.id.custom_header)
        // Mutable flags and holders shared by the listener objects created below. Each call gets
        // its own set, so two dialogs never share state.
        val switching = Ref.BooleanRef()
        val dialogRef = Ref.ObjectRef<AppDialog?>()
        val imeBaseline = Ref.IntRef()
        val clearTransitionState = Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener?>()
        val imeWatching = Ref.BooleanRef()
        val pendingAnimator = Ref.ObjectRef<AnimatorSet?>()
        val applyingState = Ref.BooleanRef()
        val dismissing = Ref.BooleanRef()
        val pendingRunnable = Ref.ObjectRef<AnimatorSet?>()
        // dialogRef is filled inside also, so the dismiss action and the listeners created after
        // it can reach the finished dialog through the same holder.
        val createdDialog = AppDialog(
            popupWindow,
            titleView,
            customHeader,
            PopupDismissAction(
                switching,
                applyingState,
                activity,
                rootLayout,
                contentView,
                popupWindow,
                dialogRef,
                dialogContent,
                dismissing,
                pendingRunnable,
                pendingAnimator
            )
        ).also { dialogRef.element = it }
        createdDialog.rootView = dialogContent
        createdDialog.binder = PromptViewBinder(
            activity,
            dialogContent,
            iconView,
            level,
            titleView,
            messageView,
            customHeader,
            positiveButton,
            neutralButton,
            negativeButton,
            contentView,
            styledButtons,
            buttonContainer
        )

        // The dismiss listener receives the keyboard-lift state, the pending layout listener and
        // the cancelable flag, so it sees the same Ref holders as the show and dismiss actions.
        popupWindow.setOnDismissListener(
            ImeLiftDismissListener(
                imeBaseline,
                imeWatching,
                rootLayout,
                clearTransitionState,
                dialogContent,
                activity,
                contentView,
                switching,
                cancelable,
                dialogRef,
                popupWindow
            )
        )

        // The scrim's tap handler is attached only for cancelable dialogs. A non-cancelable dialog
        // ignores outside taps.
        if (cancelable) {
            rootLayout.setOnClickListener(ButtonClickListener2(7, dialogRef))
        }
        // The scrim must be focusable in touch mode for its key listener to receive the back key.
        // BackKeyListener also gets the cancelable flag.
        rootLayout.isFocusableInTouchMode = true
        rootLayout.setOnKeyListener(BackKeyListener(cancelable, dialogRef as Ref.ObjectRef<AppDialog>))

        // A null or blank positive text hides the button. DialogClickListener receives
        // dismissOnPositive, so a listener can keep the dialog open.
        if (positiveText == null || positiveText.isBlank()) {
            positiveButton.visibility = View.GONE
        } else {
            positiveButton.visibility = View.VISIBLE
            positiveButton.text = positiveText
            positiveButton.setOnClickListener(DialogClickListener(positiveListener, dialogRef as Ref.ObjectRef<AppDialog>, dismissOnPositive))
        }
        // -3 and -2 are DialogInterface.BUTTON_NEUTRAL and BUTTON_NEGATIVE. The !! holds because
        // dialogRef was set during construction above.
        bindButton(neutralButton, neutralText, neutralListener, dialogRef.element!!, -3)
        bindButton(negativeButton, negativeText, negativeListener, dialogRef.element!!, -2)
        // The styled row returns its fixed button height. A result of 0 tells distributeButtons to
        // use its fallback height dimension.
        val buttonHeightPx = if (styledButtons) styleButtonRow(activity, buttonContainer, positiveButton, neutralButton, negativeButton) else 0
        // The buttons are passed in the order negative, neutral, positive. When visible, the
        // positive button is therefore last and gets no end margin.
        buttonContainer.distributeButtons(
            activity,
            buttonHeightPx,
            negativeButton,
            neutralButton,
            positiveButton
        )

        // Any failure while fitting is swallowed, and the dialog still shows at its natural size.
        messageScrollView?.let {
            try {
                fitContentHeight(activity, dialogContent, it, effectiveWidth, maxContentHeight)
            } catch (ignored: Throwable) {}
        }

        // The intro scale is used only when the content has no EditText, so editor dialogs appear
        // at full size. Every dialog starts fully transparent, so the show action can fade it in.
        val needsIntroScale = findEditText(contentView) == null
        dialogContent.alpha = 0f
        rootLayout.alpha = 0f
        dialogContent.scaleX = if (needsIntroScale) 0.92f else 1f
        dialogContent.scaleY = if (needsIntroScale) 0.92f else 1f
        dialogContent.translationY = 0f
        val showDialog = PanelShowAction(
            isPrimary,
            dialogRef,
            dialogContent,
            rootLayout,
            messageScrollView,
            contentIsInteractive,
            contentView,
            adjustForKeyboard,
            imeBaseline,
            clearTransitionState,
            imeWatching,
            applyingState,
            activity,
            effectiveWidth,
            maxContentHeight,
            needsIntroScale,
            pendingRunnable
        )
        // This dismiss action travels with the show action in the deferred runnable below.
        val dismissDialog = DismissAction(dialogRef, 1)

        // If the popup could not be shown now, the show and dismiss actions are posted to the
        // anchor view. If no anchor exists, the call returns null, even though the AppDialog was
        // already built and earlier dialogs were already dismissed.
        if (
            showPopupSafely(activity, popupWindow)
        ) {
            showDialog()
        } else {
            val anchor = Analytics.currentRootView() ?: activity.window?.decorView
                ?: return null
            anchor.post(
                TaskRunnable(
                    activity,
                    dismissDialog,
                    showDialog,
                    popupWindow,
                    3
                )
            )
        }

        return dialogRef.element!!
    }

    @JvmStatic
    /** The activity a prompt opened from [context] is shown on: the context's own, else the live desktop. */
    private fun hostFor(context: android.content.Context): HostActivity? {
        // The walk goes down the ContextWrapper chain and stops at the first HostActivity. If the
        // chain ends elsewhere, the saved main activity reference is used instead.
        var current: android.content.Context? = context
        while (current is android.content.ContextWrapper) {
            if (current is HostActivity) break
            current = current.baseContext
        }
        val host = current as? HostActivity ?: app.boot.LauncherHelper.mainActivityRef?.get() ?: return null
        // A finishing or destroyed host counts as none, so every caller returns null without
        // inflating anything.
        return if (host.isFinishing || host.isDestroyed) null else host
    }

    /** A prompt with [subTitle] as its text, one confirm button and a cancel button. */
    fun show(
        activity: HostActivity,
        title: String,
        subTitle: CharSequence?,
        level: AlertLevel,
        confirmText: String?,
        onConfirm: DialogInterface.OnClickListener?,
        cancelText: String?,
    ): AppDialog? = showPromptDialog(
        activity, title = title, message = subTitle, level = level,
        positiveText = confirmText, positiveListener = onConfirm, negativeText = cancelText,
    )

    /**
     * A prompt around [customView], at most [maxDialogWidthPx] wide and with its content at most
     * [maxDialogHeightPx] high (scrolling beyond); [allowDismiss] false keeps it open on an outside
     * tap, and [opaqueCustomViewBackground] gives the content the card colour.
     */
    fun show(
        context: android.content.Context,
        title: String,
        customView: View,
        alertLevel: AlertLevel,
        defaultButtonText: String?,
        positiveAction: DialogInterface.OnClickListener?,
        cancelText: String?,
        allowDismiss: Boolean = true,
        maxDialogWidthPx: Int = 0,
        maxDialogHeightPx: Int = 0,
        opaqueCustomViewBackground: Boolean = false,
    ): AppDialog? {
        // Host resolution happens before customView is touched. When there is no host, its
        // background is left unchanged.
        val host = hostFor(context) ?: return null
        if (opaqueCustomViewBackground) customView.setBackgroundColor(app.boot.LauncherHelper.cardBackgroundColor(host))
        // A positive height both caps the content and turns on the scrolling layout. For example,
        // maxDialogHeightPx 600 gives scrollEnabled true and contentMaxHeightDp 600.
        return showPromptDialog(
            host, title = title, contentView = customView, level = alertLevel,
            positiveText = defaultButtonText, positiveListener = positiveAction, negativeText = cancelText,
            contentIsInteractive = true, cancelable = allowDismiss, dialogWidth = maxDialogWidthPx,
            contentMaxHeightDp = maxDialogHeightPx, scrollEnabled = maxDialogHeightPx > 0,
            // A positive action of these editors checks the input and dismisses the dialog itself.
            dismissOnPositive = positiveAction == null,
        )
    }

    /** A prompt around [contentView] whose confirm button (OK unless [confirmText]) runs [onConfirm]. */
    fun showDialog(
        context: android.content.Context,
        title: String,
        contentView: View?,
        level: AlertLevel,
        onConfirm: DialogInterface.OnClickListener?,
        cancelText: String?,
        width: Int = 0,
        confirmText: String? = null,
    ): AppDialog? {
        val host = hostFor(context) ?: return null
        // confirmText wins if given. Otherwise the OK string is used only when there is an
        // onConfirm, and with neither there is no positive button.
        val positive = confirmText ?: if (onConfirm != null) host.getString(R.string.confirm_ok) else null
        // The empty message satisfies the check in showPromptDialog even when contentView is null.
        // In that case the dialog shows an empty message.
        return showPromptDialog(
            host, title = title, message = "", contentView = contentView, level = level,
            positiveText = positive, positiveListener = onConfirm, negativeText = cancelText,
            contentIsInteractive = contentView != null, dialogWidth = width,
        )
    }

    fun showPopup(activity: HostActivity, window: PopupWindow): Boolean = showPopupSafely(activity, window)

    /** A prompt around [content] with one confirm button, [widthPx] wide (0: the default width). */
    fun showPromptDialog(
        context: android.content.Context,
        content: View,
        level: AlertLevel,
        confirmText: String?,
        widthPx: Int = 0,
        title: String = "",
    ): AppDialog? {
        // A one-button prompt. Marking the content interactive gives it the keyboard-resize input
        // mode.
        val host = hostFor(context) ?: return null
        return showPromptDialog(
            host, title = title, contentView = content, level = level, positiveText = confirmText,
            contentIsInteractive = true, dialogWidth = widthPx,
        )
    }

    /** The prompt on screen now, if any. */
    val currentPromptDialog: AppDialog? get() = shownDialog

    /**
     * Shows the window at the top-start corner of the anchor, which is the view
     * Analytics.currentRootView returns, else the decor view. It returns false when there is no
     * anchor or the anchor is detached. It also returns false when showAtLocation throws, so a
     * failure becomes a deferred retry rather than an exception.
     */
    fun showPopupSafely(activity: HostActivity, window: PopupWindow): Boolean {
        val anchor = Analytics.currentRootView() ?: activity.window?.decorView ?: return false
        if (!anchor.isAttachedToWindow) return false
        return runCatching {
            window.showAtLocation(anchor, Gravity.START or Gravity.TOP, 0, 0)
            true
        }.getOrDefault(false)
    }

    /**
     * Gives each button the fixed height and text size from dimension resources. It zeroes minimum
     * height, vertical padding and font padding so the text fits that height. Only buttons with
     * LinearLayout params get the new height. Returns the height in pixels.
     */
    @JvmStatic
    fun styleButtonRow(
        activity: HostActivity,
        buttonContainer: LinearLayout,
        vararg buttons: Button
    ): Int {
        (buttonContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
            params.topMargin = activity.resources.getDimensionPixelSize(R.dimen.dialog_button_container_top_margin)
            buttonContainer.layoutParams = params
        }
        val buttonHeight = activity.resources.getDimensionPixelSize(R.dimen.dialog_button_height)
        val textSize = activity.resources.getDimension(R.dimen.dialog_button_text_size)
        buttons.forEach { button ->
            button.minHeight = 0
            button.minimumHeight = 0
            button.includeFontPadding = false
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button.setPadding(button.paddingLeft, 0, button.paddingRight, 0)
            (button.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.height = buttonHeight
                button.layoutParams = params
            }
        }
        return buttonHeight
    }

    // Visible buttons share the row equally; the last visible one gets no end margin
    private fun LinearLayout.distributeButtons(
        activity: HostActivity,
        buttonHeight: Int,
        vararg buttons: Button
    ) {
        // The spacing dimension separates the visible buttons. The second dimension is the button
        // height when no styled height is passed.
        val spacing = activity.resources.getDimensionPixelSize(2131166293)
        val height = if (buttonHeight > 0) buttonHeight
                     else activity.resources.getDimensionPixelSize(2131166291)
        val visibleButtons = buttons.filter { it.visibility == View.VISIBLE }
        // With no visible buttons the whole row is hidden, so it leaves no empty gap above the
        // card's bottom edge.
        if (visibleButtons.isEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        // Hidden buttons get zero width and weight so they take no space. For example, with
        // negative and positive visible and neutral gone, the two visible buttons split the row
        // evenly, with spacing only after the negative button.
        buttons.forEach { button ->
            val params = button.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(0, height)
            params.height = height
            if (button.visibility != View.VISIBLE) {
                params.width = 0
                params.weight = 0f
                params.marginEnd = 0
                button.layoutParams = params
            } else {
                params.width = 0
                params.weight = 1f
                params.marginEnd = if (button === visibleButtons.last()) 0 else spacing
                button.layoutParams = params
            }
        }
    }

    /**
     * Hides the button for null or blank text. Otherwise it wires a DismissingClickListener that
     * carries the DialogInterface button code.
     */
    @JvmStatic
    fun bindButton(
        button: Button,
        text: String?,
        listener: DialogInterface.OnClickListener?,
        dialog: AppDialog,
        which: Int
    ) {
        if (text == null || text.isBlank()) {
            button.visibility = View.GONE
        } else {
            button.visibility = View.VISIBLE
            button.text = text
            button.setOnClickListener(DismissingClickListener(listener, dialog, which))
        }
    }

    @JvmStatic
    fun findEditText(root: View?): EditText? {
        if (root == null) return null
        if (root is EditText) return root
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                val result = findEditText(root.getChildAt(index))
                if (result != null) return result
            }
        }
        return null
    }

    @JvmStatic
    fun fitContentHeight(
        activity: HostActivity,
        dialogView: View,
        messageScrollView: ScrollView,
        dialogWidth: Int,
        maxHeightDp: Int
    ) {
        // Returns until the card sits in rootLayout's FrameLayout, because only then does it carry
        // these params.
        val dialogParams = dialogView.layoutParams as? FrameLayout.LayoutParams ?: return
        val currentTopMargin = dialogParams.topMargin
        // Clamping to at least 1 keeps the coerceIn range below non-empty: its lower bound is at
        // most availableHeight.
        val availableHeight = AppUtils.availableHeight(activity, currentTopMargin).coerceAtLeast(1)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY)

        dialogParams.width = dialogWidth
        val targetHeight = if (maxHeightDp > 0) {
            maxHeightDp.coerceIn(AppUtils.dp(activity, 200).coerceAtMost(availableHeight), availableHeight)
        } else {
            0
        }

        // Already capped at this height with the scroll view taking the rest: refitting would
        // flip the params back and forth, and each relayout would post the next refit.
        val scrollParams = messageScrollView.layoutParams as? LinearLayout.LayoutParams
        if (messageScrollView.visibility == View.VISIBLE && scrollParams != null && scrollParams.weight == 1f &&
            scrollParams.height == 0 && dialogParams.height == (if (targetHeight > 0) targetHeight else availableHeight)
        ) return

        if (targetHeight > 0) {
            if (messageScrollView.visibility != View.VISIBLE) {
                // Returning when the height already matches avoids another requestLayout, which
                // would schedule yet another refit.
                if (dialogParams.height == targetHeight) return
                dialogParams.height = targetHeight
                dialogView.layoutParams = dialogParams
                dialogView.requestLayout()
                return
            }
            applyScrollHeight(dialogView, messageScrollView, dialogParams, targetHeight, true)
            return
        }

        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val messageParams = messageScrollView.layoutParams
        // Undoes an earlier weighted state so the measurement below gives the message's natural
        // height rather than height 0.
        if (messageParams is LinearLayout.LayoutParams && (messageParams.weight != 0f || messageParams.height == 0)) {
            messageParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            messageParams.weight = 0f
            messageScrollView.layoutParams = messageParams
        }
        messageScrollView.isFillViewport = false
        dialogView.measure(widthSpec, heightSpec)
        // Content that fits goes back to WRAP_CONTENT. Taller content is held at the available
        // height and scrolls, with no fill-viewport stretch.
        if (dialogView.measuredHeight <= availableHeight) {
            if (dialogParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                dialogParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                dialogView.layoutParams = dialogParams
            }
        } else {
            applyScrollHeight(dialogView, messageScrollView, dialogParams, availableHeight, false)
        }
    }

    @JvmStatic
    fun hideKeyboard(activity: HostActivity, dialogView: View, contentView: View?) {
        val inputMethodManager = activity.getSystemService(InputMethodManager::class.java) ?: return
        val editText = findEditText(contentView) ?: findEditText(dialogView)
        editText?.clearFocus()
        val windowToken = editText?.windowToken
            ?: dialogView.windowToken
            ?: activity.window?.decorView?.windowToken
            ?: return
        try {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        } catch (ignored: Throwable) {}
    }

    @JvmStatic
    fun applyScrollHeight(
        dialogView: View,
        messageScrollView: ScrollView,
        dialogParams: FrameLayout.LayoutParams,
        targetHeight: Int,
        fillViewport: Boolean
    ) {
        dialogParams.height = targetHeight
        dialogView.layoutParams = dialogParams
        val messageParams = messageScrollView.layoutParams
        if (messageParams is LinearLayout.LayoutParams) {
            messageParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            messageParams.height = 0
            messageParams.weight = 1f
            messageScrollView.layoutParams = messageParams
        } else {
            messageScrollView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        messageScrollView.isFillViewport = fillViewport
        messageScrollView.isVerticalScrollBarEnabled = true
        dialogView.requestLayout()
    }

    @JvmStatic
    fun settleContent(
        dialogView: View,
        viewportHeight: Float,
        messageScrollView: ScrollView?,
        activity: HostActivity,
        dialogWidth: Int,
        contentMaxHeightDp: Int
    ) {
        dialogView.setTag(2131297554, null)
        if (abs(viewportHeight) < 1f) return
        dialogView.translationY = 0f
        messageScrollView?.let {
            runCatching {
                fitContentHeight(activity, dialogView, it, dialogWidth, contentMaxHeightDp)
            }
        }
    }

    @JvmStatic
    fun scheduleDismiss(
        dialogRef: Ref.ObjectRef<AppDialog?>,
        imeBaseline: Ref.IntRef,
        appViewportHeight: Int,
        requireStable: Boolean,
        translateAnimator: Ref.ObjectRef<AnimatorSet?>,
        pendingClearState: Ref.BooleanRef,
        dismissScheduled: Ref.BooleanRef,
        rootLayout: TouchFrameLayout,
        activity: HostActivity,
        dialogView: View,
        messageScrollView: ScrollView?,
        dialogWidth: Int,
        contentMaxHeightDp: Int,
        dismissImmediately: Boolean
    ) {
        val dialog = dialogRef.element!!
        if (!dialog.isShowing() || imeBaseline.element != appViewportHeight) return
        if (requireStable) {
            val animator = translateAnimator.element
            if (animator != null && animator.isRunning) return
        }

        // The flag is written before the coalescing check. A later call can therefore change what
        // an already-posted LayoutRunnable will see.
        pendingClearState.element = dismissImmediately
        if (dismissScheduled.element) return
        // dismissScheduled keeps at most one LayoutRunnable pending. It is passed into the
        // runnable, which can reset it.
        dismissScheduled.element = true
        rootLayout.post(
            LayoutRunnable(
                dismissScheduled,
                pendingClearState,
                dialogRef,
                imeBaseline,
                appViewportHeight,
                activity,
                rootLayout,
                dialogView,
                messageScrollView,
                dialogWidth,
                contentMaxHeightDp
            )
        )
    }

    /**
     * Volatile, so a clear from one thread is visible to readers on other threads.
     */
    @Volatile @JvmField var cachedHelper: ValueProvider? = null

    /** The keyboard lift of the closing dialog ends: the nav-bar service no longer re-runs it. */
    @JvmStatic
    fun dismissLiftFocusSink() {
        cachedHelper = null
    }

    /**
     * Overshoot tension for the scale-in; a higher value bounces further past 1.
     */
    @JvmField val overshootInterpolator = OvershootInterpolator(1.6f)

    /**
     * Delays in milliseconds, growing from 80 to 500.
     */
    @JvmField val retryDelays = longArrayOf(80L, 180L, 320L, 500L)

    @JvmField val accelerateInterpolator = AccelerateInterpolator(1.6f)

    /**
     * A cubic Bézier easing used for both fades.
     */
    @JvmField val standardInterpolator = PathInterpolator(0.2f, 0f, 0.2f, 1f)

    @JvmStatic
    fun startShowAnimation(
        dialogView: View,
        rootLayout: View,
        alertOpen: Boolean,
        isAlert: ValueProvider
    ): AnimatorSet? {
        val ctx = dialogView.context
        val useDock = DockCardTransition.isAnimEnabled(ctx)
        if (!useDock) {
            dialogView.alpha = 1f
            rootLayout.alpha = 1f
            dialogView.scaleX = 1f
            dialogView.scaleY = 1f
            dialogView.translationY = 0f
            return null
        }

        val isAlertOpen = isAlert() as Boolean
        if (isAlertOpen) return null

        if (!dialogView.isAttachedToWindow) return null

        // Cancels any ViewPropertyAnimator animations so they do not fight the ObjectAnimators
        // below.
        dialogView.animate().cancel()
        rootLayout.animate().cancel()

        // The card scales about its centre once it has been measured. Before layout the size is 0
        // and the default pivot is kept.
        if (dialogView.width > 0) dialogView.pivotX = dialogView.width / 2f
        if (dialogView.height > 0) dialogView.pivotY = dialogView.height / 2f

        // With alertOpen, 154ms fades run alongside a 220ms overshoot scale. Otherwise only 160ms
        // fades run and the scale is snapped to 1. Each fade starts from the current alpha, so a
        // partly faded view carries on from where it is.
        val duration = if (alertOpen) 154L else 160L
        val fadeDialog = ObjectAnimator.ofFloat(dialogView, View.ALPHA, dialogView.alpha, 1f).apply {
            this.duration = duration
            interpolator = standardInterpolator
        }
        val fadeRoot = ObjectAnimator.ofFloat(rootLayout, View.ALPHA, rootLayout.alpha, 1f).apply {
            this.duration = duration
            interpolator = standardInterpolator
        }

        val set = AnimatorSet()
        if (alertOpen) {
            val scaleX = ObjectAnimator.ofFloat(dialogView, View.SCALE_X, dialogView.scaleX, 1f).apply {
                this.duration = 220L
                interpolator = overshootInterpolator
            }
            val scaleY = ObjectAnimator.ofFloat(dialogView, View.SCALE_Y, dialogView.scaleY, 1f).apply {
                this.duration = 220L
                interpolator = overshootInterpolator
            }
            set.playTogether(scaleX, scaleY, fadeDialog, fadeRoot)
        } else {
            dialogView.scaleX = 1f
            dialogView.scaleY = 1f
            set.playTogether(fadeDialog, fadeRoot)
        }
        set.start()
        return set
    }

    @JvmStatic
    fun computeMaxHeight(
        activity: HostActivity,
        dialogView: View?,
        keepFullHeightForKeyboard: Boolean
    ): Int {
        val screenHeight = activity.resources.displayMetrics.heightPixels
        val systemBarClearance = AppUtils.dp(activity, 64)
        var maxHeight = screenHeight

        fun applyBoundary(boundary: Int) {
            // Boundaries outside the range are skipped, so a zero value or a full-screen frame
            // never shrinks the result.
            if (boundary !in 1 until (screenHeight - systemBarClearance)) return
            maxHeight = min(maxHeight, boundary)
        }

        fun applyViewBoundary(view: View?) {
            val attached = view ?: return
            if (!attached.isAttachedToWindow) return
            val visibleFrame = Rect()
            attached.getWindowVisibleDisplayFrame(visibleFrame)
            applyBoundary(visibleFrame.bottom)

            val imeBottom = ViewCompat.getRootWindowInsets(attached)
                ?.getInsets(WindowInsetsCompat.Type.ime())
                ?.bottom
                ?: 0
            // The keyboard inset counts only when it is at least 64dp. The boundary is then the
            // view's bottom on screen minus that inset.
            if (imeBottom >= systemBarClearance) {
                val location = IntArray(2)
                attached.getLocationOnScreen(location)
                applyBoundary(location[1] + attached.height - imeBottom)
            }
        }

        applyViewBoundary(dialogView)
        applyViewBoundary(activity.window?.decorView)

        getImeTopFromA11y()?.let(::applyBoundary)

        // This branch runs only when no boundary lowered the height. If an EditText is active and
        // accepting text, the keyboard is assumed to be 42% of the screen plus 72dp: for 2400px at
        // 3x density, that is 2400 − 216 − 1008 = 1176.
        if (keepFullHeightForKeyboard && maxHeight >= screenHeight - systemBarClearance) {
            val focusedEditText = findEditText(dialogView)
            val inputMethodManager = activity.getSystemService(InputMethodManager::class.java)
            if (focusedEditText != null && inputMethodManager != null &&
                inputMethodManager.isActive(focusedEditText) && inputMethodManager.isAcceptingText
            ) {
                applyBoundary(screenHeight - AppUtils.dp(activity, 72) - (screenHeight * 0.42f).toInt())
            }
        }

        return maxHeight
    }

    // Top of the lowest-reaching IME window seen by the accessibility service, cached for 50 ms
    private fun getImeTopFromA11y(): Int? {
        val now = SystemClock.uptimeMillis()
        // Within 50ms of the last check the cached value is returned, even when that value is
        // null.
        if (now - LauncherNavBarAccessibilityService.imeTopCheckedAt < 50L) {
            return LauncherNavBarAccessibilityService.cachedImeTop
        }
        // With no service running, or no window list, it returns null and the cache and timestamp
        // stay as they were.
        val service = LauncherNavBarAccessibilityService.instance ?: return null
        val windows = runCatching { service.windows }.getOrNull() ?: return null
        if (windows.isEmpty()) {
            LauncherNavBarAccessibilityService.cachedImeTop = null
            LauncherNavBarAccessibilityService.imeTopCheckedAt = now
            return null
        }
        val screenHeight = service.resources.displayMetrics.heightPixels
        // Windows shorter than 18% of the screen, and never under 80px, are skipped. On a 2400px
        // screen that is 432px.
        val minWindowHeight = (0.18f * screenHeight).toInt().coerceAtLeast(80)
        val bounds = Rect()
        var imeTop: Int? = null
        for (index in 0 until windows.size) {
            val info = windows[index] ?: continue
            try {
                info.getBoundsInScreen(bounds)
            } catch (ignored: Throwable) {}
            if (bounds.height() < minWindowHeight) continue
            val isInputMethod = info.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD
            // The root node is read only for its package name and recycled straight afterwards.
            // Failures in either step are ignored.
            val root = runCatching { info.root }.getOrNull()
            val packageName = root?.packageName?.toString()
            if (root != null) {
                try {
                    root.recycle()
                } catch (ignored: Throwable) {}
            }
            val isImePackage = Analytics.isInputMethodPackage(packageName, null)
            if (isInputMethod || isImePackage) {
                // A qualifying window's top must be at least 8% of the screen height (192px on
                // 2400) and above the bottom edge. The smallest such top across windows is kept.
                val minTop = (0.08f * screenHeight).toInt().coerceAtLeast(1)
                val top = bounds.top
                if (top in minTop until screenHeight) {
                    imeTop = min(imeTop ?: Int.MAX_VALUE, bounds.top)
                }
            }
        }
        // Both the result and the time are stored, so calls in the next 50ms reuse the result
        // without querying the windows again.
        LauncherNavBarAccessibilityService.cachedImeTop = imeTop
        LauncherNavBarAccessibilityService.imeTopCheckedAt = now
        return imeTop
    }

}

/**
 * A second name for the same object; calls through either name reach the same state.
 */
typealias PromptDialogUtil = PopupController
