/*
 * Moves and resizes the floating lyric window from touch events, writing the new size and position
 * into the window's layout params and pushing them through the WindowManager. Each gesture's state
 * lives on the shared LyricOverlay: the start point, the start size or offset, and the fixedHeight
 * and dismissed flags. ACTION_DOWN sets this state and later moves read it, so a gesture only
 * works when it begins with a down event. The resize handle and the lyrics area save the result on
 * release, and the locked pref blocks both. The inner-controls mode only keeps the auto-hide
 * controls showing and the parent from intercepting.
 */
package app.lyrics

import android.content.Context
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import app.boot.LauncherHelper
import kotlin.math.roundToInt

/** Touch listeners of the lyric window. [mode] selects behavior:
 *  -> 0: resize handle (drag to resize, clamp and persist on release)
 *  -> 1: inner controls (hold the controls visible while pressed, keep the parent from intercepting)
 *  -> else: lyrics area (drag past the touch slop to move the window, persist on release) */
internal class WindowDragListener(
    private val mode: Int,
    private val lyricWindow: LyricOverlay
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (mode) {
            0 -> {
                // A missing root, params or window manager leaves the touch unhandled so it falls
                // through to other handlers.
                val root = lyricWindow.rootView ?: return false
                val lp = lyricWindow.windowParams ?: return false
                val wm = lyricWindow.windowManager ?: return false
                val ctx = root.context
                val prefs = ctx.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                // A locked window swallows the touch.
                if (prefs.getBoolean("lyric_window_locked", false)) return true
                val resize = lyricWindow.resizeButton
                val autoHide = lyricWindow.autoHide
                // Without a clickable handle only the controls are kept visible.
                if (resize == null || !resize.isClickable) {
                    // Returning true still consumes the gesture, so the window is neither resized
                    // nor is the touch passed on.
                    if (event!!.actionMasked == MotionEvent.ACTION_DOWN) autoHide.onTouchStart()
                    return true
                }
                when (event!!.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // fixedHeight marks a resize as running; MOVE and UP leave the size alone
                        // unless it was set here.
                        lyricWindow.fixedHeight = true
                        // Dismiss popup if showing.
                        try { PopupHolder.activePopup?.dismiss() } catch (_: Throwable) {}
                        PopupHolder.activePopup = null
                        // Start size: the layout params, or the view's size when unset.
                        lyricWindow.pendingOffset = lp.width.takeIf { it > 0 } ?: root.width
                        lyricWindow.lastTop = lp.height.takeIf { it > 0 } ?: root.height
                        lyricWindow.dragStartX = event.rawX
                        lyricWindow.dragStartY = event.rawY
                        autoHide.onTouchStart()
                        // Keeps the parent from taking over the rest of the gesture.
                        root.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!lyricWindow.fixedHeight) return true
                        // Example: a start width of 600 with the finger 40 px left of its down
                        // point asks for 560 wide, which clampSize may still change using these
                        // defaults.
                        val defs = LyricOverlay.defaultSize(ctx)
                        val defaultWidth = defs.first
                        val defaultHeight = defs.second
                        // New size from the start size plus the finger delta, clamped.
                        val size = PopupHolder.clampSize(ctx,
                            lyricWindow.pendingOffset + (event.rawX - lyricWindow.dragStartX).toInt(),
                            lyricWindow.lastTop + (event.rawY - lyricWindow.dragStartY).toInt(),
                            defaultWidth, defaultHeight)
                        val nextWidth = size.first
                        val nextHeight = size.second
                        // The size goes into the params first, so clampPosition below bounds x and
                        // y against the new width and height.
                        lp.width = nextWidth
                        lp.height = nextHeight
                        // Write X/Y with screen-bounds clamp.
                        val clamped = LyricOverlay.clampPosition(ctx, lp.x, lp.y, nextWidth, nextHeight)
                        lp.x = clamped.first
                        lp.y = clamped.second
                        // A failing updateViewLayout is swallowed; postUpdate still runs.
                        try { wm.updateViewLayout(root, lp) } catch (_: Throwable) {}
                        lyricWindow.postUpdate()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Clamp to the screen and persist the final size and position.
                        if (lyricWindow.fixedHeight) {
                            val defs = LyricOverlay.defaultSize(ctx)
                            val defaultWidth = defs.first
                            val defaultHeight = defs.second
                            val finalW = lp.width
                            val finalH = lp.height
                            // The position is clamped again for the final size before anything is
                            // saved.
                            val snapped = LyricOverlay.clampPosition(ctx, lp.x, lp.y, finalW, finalH)
                            lp.x = snapped.first
                            lp.y = snapped.second
                            // Saved before clampToScreen runs, so the stored x and y are the ones
                            // from clampPosition.
                            LyricWindowController.saveWindowLayout(ctx, finalW, finalH, lp.x, lp.y, defaultWidth, defaultHeight)
                            lyricWindow.clampToScreen()
                            lyricWindow.postUpdate()
                        }
                        // Cleared on UP and CANCEL even when no resize started, so a later MOVE
                        // without a DOWN changes nothing.
                        lyricWindow.fixedHeight = false
                        autoHide.onTouchEnd()
                    }
                    else -> return false
                }
                // Consuming DOWN is what lets MOVE and UP reach this listener; other actions
                // already returned false above.
                return true
            }
            1 -> {
                // Hold the controls visible while pressed and keep the parent from intercepting.
                val action = event!!.actionMasked
                val autoHide = lyricWindow.autoHide
                when (action) {
                    MotionEvent.ACTION_DOWN -> autoHide.onTouchStart()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> autoHide.onTouchEnd()
                }
                // Requested on every event of the press, then withdrawn below within the same call
                // on UP or CANCEL.
                v!!.parent?.requestDisallowInterceptTouchEvent(true)
                // On release the parent may intercept again.
                if (event.actionMasked == MotionEvent.ACTION_UP
                    || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    val p = v.parent
                    p?.requestDisallowInterceptTouchEvent(false)
                }
                // Returning false lets the control's own press and click handling run as usual.
                return false
            }
            else -> {
                // Touches on the visible panel or the buttons are left to them.
                val panel = lyricWindow.controlPanel
                // The panel only shields touches at alpha 0.5 or more, so a panel fading out at
                // alpha 0.3 no longer blocks a drag under it.
                val panelVisible = panel != null && panel.visibility == View.VISIBLE && panel.alpha >= 0.5f
                if (panelVisible && LyricOverlay.isTouchOverView(v!!, event!!, panel!!)) return false
                if (LyricOverlay.isTouchOverView(v!!, event!!, lyricWindow.lockButton)) return false
                if (LyricOverlay.isTouchOverView(v!!, event, lyricWindow.closeButton)) return false
                if (LyricOverlay.isTouchOverView(v!!, event, lyricWindow.moveHandle)) return false
                if (LyricOverlay.isTouchOverView(v!!, event, lyricWindow.resizeButton)) return false
                val root = lyricWindow.rootView ?: return false
                val lp = lyricWindow.windowParams ?: return false
                val wm = lyricWindow.windowManager ?: return false
                val ctx = root.context
                // Swallow mouse scroll wheel events.
                if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) && event.actionMasked == MotionEvent.ACTION_SCROLL) return true
                val action = event.actionMasked
                val autoHide = lyricWindow.autoHide
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        // dismissed is the drag flag in this mode: reset on DOWN, set once the
                        // slop is passed, and read on UP to decide whether to save.
                        lyricWindow.dismissed = false
                        lyricWindow.dragStartX = event.rawX
                        lyricWindow.dragStartY = event.rawY
                        // The window position at touch-down; each move adds the whole finger delta
                        // to it rather than to the current params, so truncation of the delta does
                        // not build up over moves.
                        lyricWindow.dragOffsetX = lp.x
                        lyricWindow.dragOffsetY = lp.y
                        try { PopupHolder.activePopup?.dismiss() } catch (_: Throwable) {}
                        PopupHolder.activePopup = null
                        autoHide.onTouchStart()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // A locked window stays in place.
                        val prefs = ctx.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        // The lock is read on each move, so locking mid-gesture stops the window
                        // at once while the event is still consumed.
                        if (prefs.getBoolean("lyric_window_locked", false)) return true
                        val dx = event.rawX - lyricWindow.dragStartX
                        val dy = event.rawY - lyricWindow.dragStartY
                        // The drag starts once the finger moved past the slop and stays on.
                        if (!lyricWindow.dismissed) {
                            // Sum of the absolute deltas against 8 dp. If 8 dp scales to 16 px, dx
                            // 10 with dy 7 (17) starts the drag, and dx 10 with dy 5 (15) does
                            // not.
                            val dist = Math.abs(dx) + Math.abs(dy)
                            if (dist > LauncherHelper.scaleDp(ctx, 8f).roundToInt()) {
                                lyricWindow.dismissed = true
                                try { PopupHolder.activePopup?.dismiss() } catch (_: Throwable) {}
                                PopupHolder.activePopup = null
                            }
                        }
                        if (lyricWindow.dismissed) {
                            // Move the window, clamped to the screen.
                            val wClamp = if (root.width > 0) root.width else lp.width
                            val hClamp = if (root.height > 0) root.height else lp.height
                            val clamped = LyricOverlay.clampPosition(ctx,
                                lyricWindow.dragOffsetX + dx.toInt(),
                                lyricWindow.dragOffsetY + dy.toInt(), wClamp, hClamp)
                            val finalX = clamped.first
                            val finalY = clamped.second
                            lp.x = finalX
                            lp.y = finalY
                            try { wm.updateViewLayout(root, lp) } catch (_: Throwable) {}
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // After a drag, clamp and persist the position.
                        if (lyricWindow.dismissed) {
                            lyricWindow.clampToScreen()
                            // Only the position is saved here, read from the params after
                            // clampToScreen; the size is saved by the resize handle.
                            LyricOverlay.saveWindowPosition(lp.x, ctx, lp.y)
                        }
                        lyricWindow.dismissed = false
                        autoHide.onTouchEnd()
                    }
                    else -> return false
                }
                // DOWN is consumed so the rest of the gesture arrives here, including taps that
                // never pass the slop and are not saved.
                return true
            }
        }
    }
}
