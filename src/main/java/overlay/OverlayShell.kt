/*
 * Hosts a full-screen overlay, made of a close view and a content frame that are inflated once. It
 * is shown either as a view added to a WindowManager or as a PopupWindow over the foreground
 * MainActivity. On the window-manager route, show tries an application-overlay window, then an
 * accessibility-overlay window unless useAccessibilityFallback is set, and finally the popup;
 * usingWindowManager records which route later calls take. visible and hiding hold the state, and
 * hiding is true only during a fade-out begun by hide, whose callback gets a token from
 * transitionCounter. show, reset and a repeated hide move the counter past that token.
 */
package overlay

import app.insets.InsetsListener
import androidx.core.view.ViewCompat
import app.boot.Analytics
import app.boot.LauncherHelper
import app.boot.NavBarBackground
import app.boot.SystemBarPolicy
import app.fileimport.CustomFontManager
import app.launcher.nav.NavClickListener
import app.launcher.ui.OverlayActionClickListener
import app.launcher.ui.DockCardTransition
import app.launcher.ui.LauncherSettings
import app.launcher.ui.LayoutParamsFactory
import app.launcher.ui.OverlayStateHelper
import app.statusbar.StatusBarCover
import app.localmusic.DispatchLambda
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import androidx.appcompat.view.ContextThemeWrapper
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import java.lang.ref.WeakReference

/**
 * focusable picks the window flags, the PopupWindow focus and whether the root takes focus.
 * useAccessibilityFallback, when true, skips the accessibility-overlay attempt, and a failed
 * window add then ends the show instead of falling back to a popup.
 */
class OverlayShell(
    val focusable: Boolean = true,
    val useAccessibilityFallback: Boolean = false
) {
    /** Which overlay this shell hosts: 1 the app list, 2 the nav popups, 3 the settings panel. */
    var ownerId = 0

    /**
     * Sets ownerId; useAccessibilityFallback stays false on this path.
     */
    constructor(focusable: Boolean, ownerId: Int) : this(focusable, false) {
        this.ownerId = ownerId
    }

    var customView: View? = null
    var contentLayout: FrameLayout? = null
    var dismissView: View? = null
    /**
     * Holds the wrapper returned by ViewWrapper.wrap, not the inflated layout itself. It is null
     * before inflate and after reset.
     */
    var rootView: ViewGroup? = null
    /**
     * Set by attachToWindow and by the popup fallback. When removeOverlay drops window state, it
     * becomes true only if a popup still exists.
     */
    var attached = false
    var visible = false
    /**
     * True during a fade-out started by hide; visible is still true then, which is why isVisible
     * counts both.
     */
    var hiding = false
    /**
     * Each animated hide takes ++transitionCounter as its token, so any later increment leaves the
     * running fade's token behind the current value.
     */
    var transitionCounter = 0
    var usingWindowManager = false
    var popupWindow: PopupWindow? = null
    var windowManager: WindowManager? = null
    var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Read by DismissHandler, which skips all cleanup while this is true.
     */
    var suppressDismiss = false
    var onDismissed: (() -> Any?)? = null
    var onBackPressed: (() -> Any?)? = null
    var appContext: Context? = null
    /**
     * A weak reference, so a shown overlay does not keep the anchor alive. hide reads it again to
     * aim the fade-out.
     */
    var anchorRef: WeakReference<View> = WeakReference<View>(null)

    fun updateLayoutParams(context: Context) {
        val content = contentLayout
        content?.setLayoutParams(LayoutParamsFactory.contentParams(context))
    }

    /**
     * The popup fallback needs a live activity window, so this returns null unless the main
     * activity exists, is neither finishing nor destroyed, and says it can host the overlay.
     */
    fun getForegroundActivity(): MainActivity? {
        val activity = LauncherHelper.mainActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        return if (activity != null && activity.canHostOverlay()) activity else null
    }

    /**
     * Stores wm and lp only after addView succeeds, so a failed add leaves the previous fields in
     * place. Any exception is logged and turned into false.
     */
    private fun addOverlayView(view: View, wm: WindowManager, lp: WindowManager.LayoutParams): Boolean {
        val result = runCatching {
            wm.addView(view, lp)
            this@OverlayShell.windowManager = wm
            this@OverlayShell.layoutParams = lp
            true
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.e("ListOverlayShell", "system overlay addView failed: ${error.message}")
        }
        return result.getOrDefault(false)
    }

    fun reapplyInsets() {
        if (attached && visible) {
            val root = rootView
            root?.let(CustomFontManager::applyFontOnMainThread)
        }
    }

    /**
     * Applies bar hiding to the shown root twice, once as legacy visibility flags and once through
     * the insets controller. On the window-manager route, it then copies the flags into the
     * window's params.
     */
    fun updateSystemUi() {
        val root = rootView ?: return
        if (!visible) return

        val hideNavigation = SystemBarPolicy.isPolicyDisabled(root.getContext())
        val hideStatusBar = StatusBarCover.shouldShowCover(root.getContext())
        // 1794: hide navigation + layout stable/fullscreen, 1280: layout stable/fullscreen only
        var systemUiVisibility = 1280
        if (hideNavigation) {
            systemUiVisibility = 1794
        }
        // Example: with only the status bar hidden, the value becomes 1280 |
        // SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY.
        if (hideStatusBar) {
            systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        // Immersive sticky while any bar is hidden
        root.setSystemUiVisibility(if (hideNavigation || hideStatusBar) systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else systemUiVisibility)
        val wic = ViewCompat.getWindowInsetsController(root)
        if (wic != null) {
            val impl = wic
            impl.isAppearanceLightStatusBars = false
            impl.isAppearanceLightNavigationBars = false
            // Each hide/show call here mirrors the matching flag, so a bar that is no longer
            // hidden is shown again.
            if (hideStatusBar) {
                impl.hide(1)
            } else {
                impl.show(1)
            }
            if (hideNavigation) {
                impl.hide(2)
            } else {
                impl.show(2)
            }
        }
        val wm = windowManager
        val lp = layoutParams
        // A popup carries its flags on the root view, so only the window-manager route updates
        // params. Failures from updateViewLayout are swallowed.
        if (!usingWindowManager || wm == null || lp == null) {
            return
        }
        if (!root.isAttachedToWindow()) {
            return
        }
        lp.systemUiVisibility = root.getSystemUiVisibility()
        runCatching {
            wm.updateViewLayout(root, lp)
        }
    }

    /**
     * Builds full-screen, translucent params anchored top-start, with the slide animation by
     * default; show may overwrite windowAnimations afterwards.
     */
    fun createLayoutParams(type: Int): WindowManager.LayoutParams {
        // 808 additionally sets FLAG_NOT_FOCUSABLE
        val flags = if (!focusable) 808 else 800
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            flags,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
            windowAnimations = R.style.OverlaySlideAnimation
        }
    }

    /**
     * Moves the shell to the window-manager route without adding the view; the add happens on the
     * next show. Without a root it calls onDismiss with the application context and returns false.
     */
    fun attachToWindow(context: Context, onDismiss: (Context) -> Any?): Boolean {
        val appContext = context.applicationContext
        val view = rootView

        val root = view ?: run {
            onDismiss.invoke(appContext)
            return false
        }

        // Dismissing the old popup with suppressDismiss set keeps DismissHandler from treating it
        // as the user closing the overlay.
        suppressDismiss = true
        runCatching {
            popupWindow?.dismiss()
        }
        suppressDismiss = false
        popupWindow = null

        val windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val appParams = createLayoutParams(windowType)

        this.windowManager = wm
        this.layoutParams = appParams
        this.usingWindowManager = true
        this.attached = true

        root.setFocusableInTouchMode(focusable)
        root.setOnKeyListener(KeyDismissListener(this))

        return true
    }

    /**
     * Builds the overlay only once. A later call only refreshes the content size, stores the
     * context and fires onReadyCallback. If onReady is given, it must return a View, which goes
     * into the content frame; otherwise the cast throws.
     */
    fun inflate(
        context: Context,
        onReady: ((Context, LayoutInflater) -> Any?)?,
        closeAction: (() -> Any?)?,
        onReadyCallback: (Context) -> Any?
    ) {
        if (rootView != null) {
            this.appContext = context.applicationContext
            updateLayoutParams(context.applicationContext)
            onReadyCallback.invoke(context.applicationContext)
            return
        }
        this.appContext = context.applicationContext

        // Themed context used for inflating the overlay layout
        val dialogCtx = ContextThemeWrapper(context.applicationContext, R.style.Theme_AppDialog_Fullscreen)

        val inflater = LayoutInflater.from(dialogCtx)
        val root = inflater.inflate(R.layout.dialog_list_overlay, null)
        ViewCompat.setOnApplyWindowInsetsListener(root, InsetsListener(12))

        val closeView = root.findViewById<View>(R.id.list_dialog_close)
        val content = root.findViewById<FrameLayout>(R.id.list_dialog_content)

        content?.setLayoutParams(LayoutParamsFactory.contentParams(context))

        onReady?.let { factory ->
            val childView = factory.invoke(dialogCtx, inflater) as View
            content.addView(childView)
            this.customView = childView
        }

        closeView.setOnClickListener(OverlayActionClickListener(6, closeAction))
        content.isClickable = true
        content.setOnClickListener(NavClickListener(1))
        root.setFocusableInTouchMode(focusable)
        root.setOnKeyListener(KeyDismissListener(this))
        // The wrapper, not the inflated root, becomes rootView, and it is the view that windows
        // and popups host. Clipping is off for both children and padding.
        val wrapper = ViewWrapper.wrap(root, true)
        wrapper.setClipChildren(false)
        wrapper.setClipToPadding(false)
        this.rootView = wrapper
        CustomFontManager.applyFontOnMainThread(wrapper)
        this.dismissView = closeView
        this.contentLayout = content
        // onReadyCallback runs only after every field is set, so it can use dismissView and
        // contentLayout.
        onReadyCallback.invoke(context.applicationContext)
    }

    /**
     * Finishes a hide at once and runs onFinished last. On the window-manager route the view is
     * removed with keepState true, so windowManager and layoutParams survive for the next show.
     * Visibility and alpha are restored in case a fade changed them.
     */
    fun finishHide(onFinished: () -> Any?) {
        visible = false
        hiding = false
        DockCardTransition.resetViews(dismissView, contentLayout)
        suppressDismiss = true

        if (usingWindowManager) {
            val root = rootView
            root?.animate()?.cancel()

            removeOverlay(true, false)

            root?.let {
                it.setVisibility(View.VISIBLE)
                it.setAlpha(1f)
            }
        } else {
            // The animation is cleared so this dismiss is instant, then the slide style is put
            // back for the next show.
            popupWindow?.setAnimationStyle(0)
            runCatching { popupWindow?.dismiss() }
            popupWindow?.setAnimationStyle(R.style.OverlaySlideAnimation)
        }

        suppressDismiss = false
        LauncherSettings.onOverlayHidden()
        OverlayStateHelper.onOverlayHidden()
        NavBarBackground.update()
        onFinished.invoke()
    }

    /**
     * Does nothing when the overlay is already hidden.
     */
    fun hide(animated: Boolean, onHidden: () -> Any?) {
        if (!visible && !hiding) return
        if (hiding) {
            // A second hide during a fade skips the rest of it: the counter moves past the fade's
            // token and the hide finishes at once.
            transitionCounter++
            hiding = false
            DockCardTransition.resetViews(dismissView, contentLayout)
            finishHide(onHidden)
            return
        }

        // Only an animated hide, with animation enabled and both views present, fades. The fade
        // aims at the anchor only while that anchor is still attached, and it gets a callback
        // built from the token, the shell and onHidden. Every other case falls through to
        // finishHide.
        if (animated) {
            if (DockCardTransition.isAnimEnabled(rootView?.getContext())) {
                val close = dismissView
                val content = contentLayout
                if (close != null && content != null) {
                    hiding = true
                    val token = ++transitionCounter
                    val anchor = anchorRef.get()
                    DockCardTransition.fadeOutPair(
                        close,
                        content,
                        anchor?.takeIf { it.isAttachedToWindow() },
                        DispatchLambda(token, this, onHidden, 4)
                    )
                    return
                }
            }
        }
        finishHide(onHidden)
    }

    /**
     * Also counts an overlay that is fading out, unlike shown.
     */
    fun isVisible(): Boolean = visible || hiding

    /** Shown and not fading out. */
    val shown: Boolean get() = visible && !hiding

    /**
     * Raises the shown overlay above windows that opened after it: a window-manager view is added
     * again with its params, a popup is laid out anew.
     */
    fun bringToFront() {
        val root = rootView ?: return
        if (!attached || !visible) return
        val wm = windowManager
        val lp = layoutParams
        if (usingWindowManager && wm != null && lp != null) {
            // A root that is not in a window is left alone instead of being removed and re-added;
            // failures are only logged.
            if (!root.isAttachedToWindow) return
            runCatching {
                wm.removeViewImmediate(root)
                wm.addView(root, lp)
            }.onFailure { Log.w("ListOverlayShell", "bringToFront failed: ${it.message}") }
        } else {
            root.bringToFront()
            popupWindow?.update()
        }
    }

    /** Re-applies the custom font to the overlay's views. */
    fun refreshFont() {
        rootView?.let(CustomFontManager::applyFontOnMainThread)
    }

    /**
     * Returns a view only for a visible window-manager overlay whose root is really attached; a
     * popup-hosted overlay gives null.
     */
    fun getAttachedView(): View? {
        val root = rootView ?: return null
        if (!usingWindowManager || !visible) return null
        return if (root.isAttachedToWindow()) root else null
    }

    /**
     * Re-lays out whichever host is current. For a showing popup, update(0, 0, -1, -1) moves it to
     * the origin and keeps its size, because PopupWindow ignores -1 for width and height.
     */
    fun updatePosition() {
        if (usingWindowManager) {
            val root = rootView ?: return
            if (!root.isAttachedToWindow()) return
            val wm = windowManager ?: return
            val lp = layoutParams ?: return
            runCatching { wm.updateViewLayout(root, lp) }
            return
        }
        val popup = popupWindow ?: return
        if (!popup.isShowing()) return
        popup.update(0, 0, -1, -1)
    }

    /**
     * Returns the shell to its constructed state, keeping ownerId, focusable and appContext, so
     * the next inflate builds a fresh root. The counter moves even when nothing is shown. The
     * hidden state is reported and Analytics.activeOverlay cleared only if the overlay was visible
     * or fading out.
     */
    fun reset() {
        val wasVisible = visible || hiding
        transitionCounter++
        if (wasVisible) {
            visible = false
            hiding = false
        }
        suppressDismiss = true

        if (usingWindowManager) {
            removeOverlay(false, false)
        } else {
            suppressDismiss = true
            runCatching {
                popupWindow?.dismiss()
            }
            suppressDismiss = false
            popupWindow = null
        }

        suppressDismiss = false
        rootView = null
        dismissView = null
        contentLayout = null
        customView = null
        attached = false
        usingWindowManager = false
        windowManager = null
        layoutParams = null
        popupWindow = null
        onDismissed = null
        onBackPressed = null
        anchorRef = WeakReference<View>(null)
        if (wasVisible) {
            LauncherSettings.onOverlayHidden()
            OverlayStateHelper.onOverlayHidden()
            NavBarBackground.update()
            Analytics.activeOverlay = null
        }
    }

    /**
     * Puts the overlay on screen and returns whether it got there. With an anchor and animation
     * enabled, the two views are animated from the anchor instead of using the window animation.
     */
    fun show(cardOrigin: Long, anchor: View?): Boolean {
        anchorRef = WeakReference<View>(anchor)
        // A show during a fade-out cancels that hide: the counter moves past the fade's token and
        // the views are reset.
        if (hiding) {
            transitionCounter++
            hiding = false
            DockCardTransition.resetViews(dismissView, contentLayout)
        }

        if (usingWindowManager) {
            val root = rootView ?: return false
            // Params dropped by removeOverlay(false, …) are rebuilt from the stored application
            // context; without that context the show fails.
            if (windowManager == null || layoutParams == null) {
                val context = appContext ?: return false
                val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val params = createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                windowManager = manager
                layoutParams = params
            }

            // The shown state is reported before any add is tried. Every failure path below
            // reverses it through dismissQuietly.
            LauncherSettings.onOverlayShown()
            OverlayStateHelper.onOverlayShown()
            visible = true
            NavBarBackground.update()

            // An attached root is only animated again; a detached root must first be added to a
            // window.
            val isAttached = root.isAttachedToWindow()
            root.setVisibility(View.VISIBLE)

            if (!isAttached) {
                val animEnabled = DockCardTransition.isAnimEnabled(root.getContext())
                val hasCardOrigin = anchor != null && animEnabled

                DockCardTransition.resetViews(dismissView, contentLayout)
                // The views start transparent so they stay hidden until animateDockCard runs after
                // a successful add.
                if (hasCardOrigin) {
                    dismissView?.setAlpha(0f)
                    contentLayout?.setAlpha(0f)
                }

                // Window animation only when not animating from the anchor
                layoutParams?.windowAnimations =
                    if (animEnabled && !hasCardOrigin) R.style.OverlaySlideAnimation else 0

                root.setAlpha(1f)

                var added = false
                val wm = windowManager
                val lp2 = layoutParams
                if (wm != null && lp2 != null) {
                    added = addOverlayView(root, wm, lp2)
                }

                // Example: the application-overlay add throws, so added is false. If the
                // accessibility service is running, the root is added as an accessibility overlay
                // and keeps the animation choice already made.
                if (!added && !useAccessibilityFallback) {
                    // Try Accessibility overlay
                    val service: Context? = LauncherNavBarAccessibilityService.instance
                    val pair = if (service != null) {
                        val wm1 = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        // TYPE_ACCESSIBILITY_OVERLAY
                        val lp3 = createLayoutParams(2032)
                        Pair(wm1, lp3)
                    } else null

                    if (pair != null) {
                        val currentParams = layoutParams
                        if (currentParams != null) {
                            pair.second.windowAnimations = currentParams.windowAnimations
                        }
                        added = addOverlayView(root, pair.first, pair.second)
                    }
                }

                if (added) {
                    if (hasCardOrigin) {
                        DockCardTransition.animateDockCard(
                            dismissView,
                            contentLayout,
                            anchor,
                            20
                        )
                    }
                } else if (useAccessibilityFallback) {
                    dismissQuietly()
                    return false
                } else {
                    // Fall back to a popup window on the foreground activity
                    if (appContext != null && getForegroundActivity() != null) {
                        removeOverlay(false, false)
                        val popupCtx = getForegroundActivity()
                        val popup = popupCtx != null
                        if (popup) {
                            usingWindowManager = false
                            val existing = popupWindow
                            if (existing == null) {
                                val popup2 = PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, focusable).apply {
                                    setBackgroundDrawable(ColorDrawable(0))
                                    isOutsideTouchable = false
                                    isClippingEnabled = false
                                    softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                                    inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
                                    animationStyle = R.style.OverlaySlideAnimation
                                }
                                popupWindow = popup2
                            } else if (existing.contentView != root) {
                                existing.contentView = root
                            }
                            popupWindow?.setOnDismissListener(DismissHandler(0, this))
                            attached = true
                        }
                        // showPopup reports the shown state itself when it succeeds; on failure
                        // the overlay is marked hidden here.
                        if (!popup || !showPopup(anchor)) {
                            dismissQuietly()
                            return false
                        }
                        return true
                    } else {
                        dismissQuietly()
                        return false
                    }
                }
            } else {
                root.setAlpha(1f)
                DockCardTransition.animateDockCard(
                    dismissView,
                    contentLayout,
                    anchor,
                    20
                )
            }

            // The root needs focus for KeyDismissListener to receive the back key.
            if (focusable) {
                root.setFocusableInTouchMode(true)
                root.requestFocus()
            }
            updateSystemUi()
            return true
        }
        return showPopup(anchor)
    }

    /**
     * Shows the existing popupWindow over the decor view of the foreground activity. It returns
     * false without changing state if the activity, popup or window is missing or the decor is
     * detached. A popup that is already showing only gets its animation and state refreshed.
     */
    fun showPopup(anchor: View?): Boolean {
        val thisActivity = getForegroundActivity() ?: return false
        val popup = popupWindow ?: return false
        val targetWindow = thisActivity.getWindow() ?: return false
        val decor = targetWindow.getDecorView() ?: return false

        if (!decor.isAttachedToWindow()) return false

        LauncherSettings.onOverlayShown()
        OverlayStateHelper.onOverlayShown()
        visible = true
        NavBarBackground.update()

        DockCardTransition.resetViews(dismissView, contentLayout)

        val root = rootView
        root?.setVisibility(View.VISIBLE)

        val animEnabled = DockCardTransition.isAnimEnabled(decor.getContext())
        val hasCardOrigin = anchor != null && animEnabled

        // Uses the same animation choice as the window-manager route: the slide animation only
        // when there is no anchor animation.
        popup.setAnimationStyle(if (animEnabled && !hasCardOrigin) R.style.OverlaySlideAnimation else 0)

        if (hasCardOrigin) {
            dismissView?.setAlpha(0f)
            contentLayout?.setAlpha(0f)
        }

        if (!popup.isShowing()) {
            val showResult = runCatching {
                popup.showAtLocation(decor, 0x800033, 0, 0)
                true
            }
            val error = showResult.exceptionOrNull()
            if (error != null) {
                Log.e("ListOverlayShell", "popup show failed: ${error.message}")
            }
            // If showAtLocation fails, the animation is cleared and the overlay is marked hidden
            // again, which undoes the shown report above.
            if (!showResult.getOrDefault(false)) {
                popup.setAnimationStyle(0)
                dismissQuietly()
                return false
            }
        }

        if (hasCardOrigin) {
            DockCardTransition.animateDockCard(
                dismissView,
                contentLayout,
                anchor,
                20
            )
        }

        updateSystemUi()
        return true
    }

    /**
     * Reports the hidden state without touching any window or popup, and leaves hiding unchanged.
     */
    fun dismissQuietly() {
        visible = false
        NavBarBackground.update()
        LauncherSettings.onOverlayHidden()
        OverlayStateHelper.onOverlayHidden()
    }

    /**
     * Removes the root from its window manager if it is attached. If that call throws, the other
     * removal method is tried and its own failure is ignored. With immediate true, removeView goes
     * first; otherwise removeViewImmediate does.
     */
    fun removeOverlay(keepState: Boolean, immediate: Boolean) {
        val root = rootView
        val wm = windowManager
        if (root != null && root.isAttachedToWindow() && wm != null) {
            val result = runCatching {
                if (immediate) {
                    wm.removeView(root)
                } else {
                    wm.removeViewImmediate(root)
                }
            }

            val error = result.exceptionOrNull()
            if (error != null) {
                if (immediate) {
                    runCatching { wm.removeViewImmediate(root) }
                } else {
                    runCatching { wm.removeView(root) }
                }
            }
        }
        // With keepState false the window route is dropped; attached stays true only if a popup
        // still exists.
        if (!keepState) {
            windowManager = null
            layoutParams = null
            usingWindowManager = false
            attached = popupWindow != null
        }
    }

    companion object {
        /** Callers that hold the shell as a value refresh its content size this way. */
        @JvmStatic
        fun updateLayoutParams(shell: OverlayShell, context: Context) = shell.updateLayoutParams(context)
    }
}
