/*
 * Opens the app-list overlay when index is 0; any other index only schedules an index-0 task on
 * the main thread. Opening inflates the overlay state, wires its dismiss and back hooks to
 * NavBarActionLambda actions, attaches it to a window when needed, then binds, styles and shows
 * it. If the show call returns false or any step throws, launcher settings are reset and the list
 * is opened through AppListOverlay.launchAppList instead.
 */
package app.boot

import android.content.Context
import android.os.Looper
import android.view.View
import app.callback.ValueProvider
import app.fileimport.CustomFontManager
import kotlin.jvm.internal.Lambda
import app.launcher.nav.NavInflaterFunction
import overlay.OverlayShell
import app.launcher.ui.ActionRunnable
import app.launcher.ui.AppUtils
import app.launcher.ui.LauncherHandlers
import app.launcher.ui.LauncherSettings
import app.launcher.ui.ReceiverBoundFunction

/**
 * view is the anchor passed on to show and showOverlay, and it may be null.
 */
class OverlayOpenTask(
    val index: Int,
    val context: Context,
    val view: View?,
) : Lambda<Any?>(0), ValueProvider {
    override fun invoke(): Any {
        val anchorView = view
        when (index) {
            0 -> {
                // The labelled block lets return@body skip the remaining steps while still
                // reaching the final return of Unit.
                run body@{
                    try {
                        val overlayOpen = AppListOverlay.instance
                        val dismissView = NavInflaterFunction(context, 2)
                        val prepareBackground = NavBarActionLambda.ACTION_3
                        val scrollableFun = ValueFilter.FILTER_1
                        val overlayState = AppListOverlay.overlayState
                        // Inflation receives the dismiss-view factory, ACTION_3 (which dismisses
                        // the overlay) and FILTER_1.
                        overlayState.inflate(context, dismissView, prepareBackground, scrollableFun)
                        overlayState.onDismissed = NavBarActionLambda.ACTION_4
                        overlayState.onBackPressed = NavBarActionLambda.ACTION_5
                        val it = overlayState.dismissView
                        if (it != null) {
                            // The context returned here is not used; only the transparent
                            // background that follows takes effect.
                            AppListOverlay.getOverlayContext(context)
                            it.setBackgroundColor(0)
                        }

                        val dialog = AppListOverlay.overlayState

                        // Attach when not attached yet, or when the window-manager root view got detached
                        var removedChild = false
                        // The overlay is attached only when it is not attached yet, or when it
                        // uses the window manager and its root view is null or detached. In every
                        // other case the existing attachment is kept.
                        if (dialog.attached) {
                            if (dialog.usingWindowManager) {
                                val isAttachedDialog = dialog.rootView
                                val rootView = isAttachedDialog != null && isAttachedDialog.isAttachedToWindow
                                if (!rootView) {
                                    removedChild = true
                                }
                            }
                        } else {
                            removedChild = true
                        }
                        // If attaching fails the open stops here. A reference to
                        // AppListOverlay.notifyOpenFailed(Context) is handed over for the failure
                        // path.
                        if (removedChild && !dialog.attachToWindow(
                                context, ReceiverBoundFunction(
                                    1,
                                    overlayOpen,
                                    AppListOverlay::class.java,
                                    "notifyOpenFailed",
                                    "notifyOpenFailed(Landroid/content/Context;)V",
                                    15
                                )
                            )
                        ) {
                            return@body
                        }

                        AppListOverlay.bindGridView()
                        OverlayShell.updateLayoutParams(dialog, context)
                        val customView = dialog.customView
                        if (customView != null) {
                            // Binds ACTION_12 to the custom view, which dismisses the overlay.
                            AppUtils.bindAction(customView, AppListOverlay.getOverlayContext(context), NavBarActionLambda.ACTION_12)
                        }
                        AppListOverlay.clearOverlayViews()
                        // The font is applied only when a root view exists.
                        dialog.rootView?.let(CustomFontManager::applyFontOnMainThread)
                        LauncherHandlers.resetView(dialog.customView)
                        // A false result falls back to launching the app list the other way
                        // instead of tracking an open.
                        if (!dialog.show(90L, anchorView)) {
                            LauncherSettings.instance.reset()
                            AppListOverlay.launchAppList(overlayOpen, context)
                        } else {
                            Analytics.instance.trackOpen(dialog.usingWindowManager)
                            AppListOverlay.showOverlay(context, anchorView)
                        }
                    } catch (t: Throwable) {
                        // Any throwable in the sequence ends in the same fallback as a failed
                        // show.
                        LauncherSettings.instance.reset()
                        AppListOverlay.launchAppList(AppListOverlay.instance, context)
                    }
                }

                return Unit
            }

            else -> {
                val handler = AppListOverlay.mainHandler
                val openTask = OverlayOpenTask(0, context, anchorView)
                // Open right away on the main thread, otherwise ahead of everything queued
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    openTask.invoke()
                } else {
                    handler.postAtFrontOfQueue(ActionRunnable(15, openTask))
                }
                return Unit
            }
        }
    }
}
