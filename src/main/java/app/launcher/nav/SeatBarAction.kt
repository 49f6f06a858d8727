/*
 * Bundles several nav bar callbacks into one Lambda subclass, where the constructor's kind picks
 * the branch that invoke runs and the companion holds one shared instance per kind. Kinds 0 and 3
 * only compute a value from their argument, kind 2 posts a Runnable to NavigationHelper's main
 * handler, and kinds 1 and 4 rebuild or refresh the app popup through NavigationHelper's shared
 * state (pendingInfo, popupHelper, appAdapter) once a live main activity is found. Each branch
 * casts value to the type it expects, so a wrong argument type throws ClassCastException.
 */
package app.launcher.nav

import android.content.Context
import app.boot.LauncherHelper
import app.cache.BarSpaceInstance
import app.launcher.ActivityLauncher
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Lambda
import overlay.OverlayShell

// Shared one-argument lambdas of the nav bar; [kind] selects which body runs.
class SeatBarAction(
    arity: Int,
    val kind: Int
) : Lambda<Any>(arity), (Any?) -> Any {

    /**
     * Returns Unit for every kind except 0 (a String) and 3 (a Boolean).
     */
    override fun invoke(value: Any?): Any {
        val unit = Unit
        when (kind) {
            0 -> {
                val space = value as BarSpaceInstance
                // For example, spaceId 3 with widthDp 48 gives "3:48".
                return "${space.spaceId}:${space.widthDp}"
            }
            1 -> {
                value as Context
                // The activity is used only while it is neither finishing nor destroyed; otherwise
                // the branch does nothing.
                val activity = LauncherHelper.mainActivityRef?.get()
                    ?.takeIf { !it.isFinishing && !it.isDestroyed }

                if (activity != null) {
                    val snapshot = NavigationHelper.pendingInfo
                    if (snapshot != null) {
                        val anchor = NavigationHelper.popupHelper.customView
                        if (anchor != null) {
                            NavigationHelper.setupPopupViews(activity)
                            // The previous appAdapter is passed in and the returned one replaces
                            // it, so the popup is rebuilt only when a pending snapshot and an
                            // anchor view both exist.
                            NavigationHelper.appAdapter = ActivityLauncher.attachAdapter(
                                activity,
                                anchor,
                                snapshot.apps,
                                NavBarTask.SHOW_OVERLAY,
                                NavPopupFunction(activity, 0),
                                NavigationHelper.appAdapter
                            )
                        }
                    }
                }
            }
            2 -> {
                val task = value as Runnable
                // The Runnable runs later on the handler's thread, and the post result is not
                // returned.
                NavigationHelper.mainHandler.post(task)
            }
            3 -> {
                return (value as NavAppPickerSnapshot).apps.isNotEmpty()
            }
            4 -> {
                val info = value as NavAppPickerSnapshot

                val popup = NavigationHelper.popupHelper
                // A popup that is still shown but already hiding counts as not visible and is left
                // alone.
                val isPopupVisible = popup.visible && !popup.hiding
                if (isPopupVisible) {
                    val activity = LauncherHelper.mainActivityRef?.get()
                        ?.takeIf { !it.isFinishing && !it.isDestroyed }

                    if (activity != null) {
                        val adapter = NavigationHelper.appAdapter
                        // Identity check: if this exact snapshot is already pending and an adapter
                        // exists, only the rows are redrawn; otherwise the popup is rebuilt and
                        // the snapshot is stored as pending.
                        if (NavigationHelper.pendingInfo === info && adapter != null) {
                            adapter.notifyDataSetChanged()
                        } else {
                            NavigationHelper.refreshPopup(activity, info)
                            NavigationHelper.pendingInfo = info
                        }
                        // Layout params are updated on both paths.
                        OverlayShell.updateLayoutParams(popup, activity)
                    }
                }
            }
            else -> {
                val context = value as Context
                // Any kind other than 0 to 4, including 5, shows this toast.
                ToastHelper.showResource(context, false, R.string.nav_left_right_hold)
            }
        }
        return unit
    }

    /**
     * Each instance has arity 1 and one of the kinds 0 to 5.
     */
    companion object {
        @JvmField
        val INSTANCE_MAIN_ACTIVITY_ACTION = SeatBarAction(1, 0)

        @JvmField
        val INSTANCE_STATUS_ACTION = SeatBarAction(1, 1)

        @JvmField
        val INSTANCE_ALT_ACTION = SeatBarAction(1, 2)

        @JvmField
        val INSTANCE_RESET_ACTION = SeatBarAction(1, 3)

        @JvmField
        val INSTANCE_REFRESH_ACTION = SeatBarAction(1, 4)

        @JvmField
        val INSTANCE_CONTEXT_ACTION = SeatBarAction(1, 5)
    }
}
