/*
 * Dispatches one dialog click to one of four behaviours keyed by variant. Each constructor stores
 * its arguments in the untyped slots first to fourth, and onClick casts them back. The slot a
 * constructor writes must therefore match the cast for its variant, or the click throws
 * ClassCastException. Variants 0 and 1 do their work through app helpers, preferences and a
 * background thread, then report back through a callback passed in the slots.
 */
package app.launcher.ui

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import app.savedstate.HostActivity
import app.boot.AdbKeyProvider
import app.boot.LauncherHelper
import app.boot.NavBarOverlay
import app.common.ScreenUtil
import app.launcher.task.AppUninstallTask
import app.launcher.ActivityLauncher
import app.launcher.nav.PrefKeyAppender
import app.statusbar.StatusBarCover
import app.cache.BarSpaceInstance
import app.settings.PermissionUtils
import app.update.UpdateAction
import app.update.UpdateInfo
import java.io.Serializable
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

// 按 variant 区分：0 卸载确认，1 添加占位空间，2 选择包名确认，其余为更新提示。
class UninstallClickListener : DialogInterface.OnClickListener {
    /**
     * The dedicated constructors set 1 and 3; the general constructor accepts any value, and every
     * value other than 0, 1 and 2 runs the update branch.
     */
    val variant: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?

    constructor(kind: BarKind, activity: HostActivity, widthDp: Ref.IntRef, onChanged: () -> Unit) {
        variant = 1
        first = kind
        second = activity
        third = widthDp
        fourth = onChanged
    }

    /**
     * Note the swap: target goes to second and callback goes to first, which matches the casts in
     * variants 0 and 2.
     */
    constructor(target: Any?, callback: Function1<*, *>, extra: Any?, payload: Serializable?, variant: Int) {
        this.variant = variant
        second = target
        first = callback
        third = extra
        fourth = payload
    }

    constructor(actionTaken: Ref.BooleanRef, onUpdate: UpdateAction?, activity: HostActivity, info: UpdateInfo) {
        variant = 3
        first = actionTaken
        third = onUpdate
        second = activity
        fourth = info
    }

    override fun onClick(di: DialogInterface, which: Int) {
        when (variant) {
            0 -> {
                val activity = second as HostActivity
                val onFinished = first as (Boolean) -> Unit
                val displayName = third as String
                val packageName = fourth as String
                // Every early exit reports false through onFinished, so the caller gets a result
                // even when no uninstall starts.
                if (activity.isFinishing || activity.isDestroyed) {
                    onFinished.invoke(false)
                    return
                }
                if (!AppUtils.canUninstall(activity)) {
                    onFinished.invoke(false)
                    return
                }
                // The toast is shown before the blank-package check, so it appears even when that
                // check then aborts.
                ToastHelper.showToast(activity, false, 2131820595)
                if (packageName.isBlank()) {
                    onFinished.invoke(false)
                    return
                }
                val filesDir = activity.getFilesDir()
                // Strings are resolved here on the calling thread and passed to the task together
                // with the files directory and a fresh id from AdbKeyProvider.
                val taskId = AdbKeyProvider.nextId()
                val title = activity.getString(2131820590)
                val message = activity.getString(2131820596, displayName)
                try {
                    // The uninstall runs on its own thread named after the package, e.g.
                    // AppUninstall-com.example.app; if the thread cannot start, false is reported
                    // instead.
                    Thread(AppUninstallTask(title, filesDir, taskId, packageName, activity, message, onFinished), "AppUninstall-" + packageName).start()
                } catch (e: Throwable) {
                    onFinished.invoke(false)
                }
            }
            1 -> {
                val kind = first as BarKind
                val activity = second as HostActivity
                val widthDp = third as Ref.IntRef
                val onChanged = fourth as () -> Unit
                var widthPx = when (kind) {
                    // The stored width is clamped to 4–64 dp before scaling, so 100 becomes 64 and
                    // 2 becomes 4; both bar kinds use the same conversion.
                    BarKind.NAV_BAR -> LauncherHelper.scaleDp(activity, widthDp.element.coerceIn(4, 64).toFloat()).roundToInt()
                    BarKind.STATUS_BAR -> LauncherHelper.scaleDp(activity, widthDp.element.coerceIn(4, 64).toFloat()).roundToInt()
                }
                // Rounding a very small scaled value could give 0, so the width is raised to at
                // least 1 px.
                if (widthPx < 1) {
                    widthPx = 1
                }
                val fits = when (kind) {
                    BarKind.NAV_BAR -> ActivityLauncher.checkAccessibility(activity, false, null, widthPx)
                    BarKind.STATUS_BAR -> {
                        val overlayView = StatusBarCover.cover
                        // The status-bar cover must exist and be attached before its fit check is
                        // used; otherwise the space is treated as not fitting.
                        if (overlayView == null || !overlayView.attached || widthPx <= 0) false else overlayView.fitsWidth(widthPx)
                    }
                }
                if (!fits) {
                    if (kind == BarKind.STATUS_BAR && StatusBarCover.isCoverVisible()) {
                        val text = activity.getString(2131822189, activity.getString(2131821639))
                        ToastHelper.showToastText(activity, text, false)
                    } else {
                        val messageRes: Int
                        if (kind == BarKind.STATUS_BAR && !StatusBarCover.isCoverVisible()) {
                            messageRes = 2131822192
                        } else if (kind == BarKind.NAV_BAR) {
                            // 导航栏视图尚未完成布局时给出单独提示
                            var measured = false
                            val navView = NavBarOverlay.viewRef?.get()
                            if (navView != null) {
                                // measured is true only when both views exist and have been laid
                                // out with a positive width; until then a different message is
                                // chosen.
                                val slot = navView.findViewById<View>(2131296965)
                                if (slot != null) {
                                    val group = navView.findViewById<ViewGroup>(2131296966)
                                    measured = group != null && slot.width > 0 && group.width > 0
                                }
                            }
                            // Inside this branch kind is NAV_BAR, so a measured layout gives the
                            // same message as the plain nav-bar case.
                            messageRes = if (!measured) 2131821968 else if (kind == BarKind.NAV_BAR) 2131821966 else 2131822190
                        } else {
                            messageRes = if (kind == BarKind.NAV_BAR) 2131821966 else 2131822190
                        }
                        ToastHelper.showToast(activity, false, messageRes)
                    }
                } else {
                    when (kind) {
                        BarKind.NAV_BAR -> {
                            val lastWidth = widthDp.element
                            ActivityLauncher.ensureInitialized(activity)
                            val spaces = ActivityLauncher.loadSpaces(activity).toMutableList()
                            val space: BarSpaceInstance?
                            if (spaces.size >= 40) {
                                space = null
                            } else {
                                val width = lastWidth.coerceIn(4, 64)
                                val uuid = UUID.randomUUID().toString()
                                // The id is the first 10 hex digits of a random UUID with its
                                // dashes removed; spc_ plus that id is the key used for the space
                                // afterwards.
                                val id = uuid.replace("-", "").take(10)
                                space = BarSpaceInstance(id, width)
                                spaces.add(space)
                                ActivityLauncher.saveSpaces(activity, spaces)
                                // The clamped width is remembered per orientation: in portrait the
                                // key gets the _portrait suffix, so portrait and landscape keep
                                // separate last widths.
                                activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                                    .putInt(if (ScreenUtil.isPortrait(activity)) "nav_bar_space_last_width_dp" + "_portrait"
                                    else "nav_bar_space_last_width_dp", width).apply()
                            }
                            if (space == null) {
                                return
                            }
                            val spaceKey = "spc_" + space.id
                            // For the nav bar the new key is handed to ActivityLauncher.dispatch
                            // through PrefKeyAppender instead of being written to an order list
                            // here.
                            ActivityLauncher.dispatch(activity, PrefKeyAppender(activity, spaceKey, 2))
                        }
                        BarKind.STATUS_BAR -> {
                            val lastWidth = widthDp.element
                            ActivityLauncher.ensureInitialized(activity)
                            val spaces = PermissionUtils.loadSpaces(activity).toMutableList()
                            val space: BarSpaceInstance?
                            if (spaces.size >= 40) {
                                space = null
                            } else {
                                val width = lastWidth.coerceIn(4, 64)
                                val uuid = UUID.randomUUID().toString()
                                val id = uuid.replace("-", "").take(10)
                                space = BarSpaceInstance(id, width)
                                spaces.add(space)
                                PermissionUtils.saveSpaces(activity, spaces)
                                activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                                    .putInt(if (ScreenUtil.isPortrait(activity)) "status_bar_space_last_width_dp" + "_portrait"
                                    else "status_bar_space_last_width_dp", width).apply()
                            }
                            if (space == null) {
                                return
                            }
                            val spaceKey = "spc_" + space.id
                            val order = PermissionUtils.loadOrder(activity).toMutableList()
                            // Removing any existing copy first keeps the key unique before it is
                            // inserted at the position that PermissionUtils.insertIndex returns
                            // for the trimmed list.
                            order.removeAll { it == spaceKey }
                            order.add(PermissionUtils.insertIndex(activity, order), spaceKey)
                            PermissionUtils.saveOrder(activity, order)
                        }
                    }
                    // Reached only after a space was saved; the no-fit path and the 40-space path
                    // both skip it.
                    onChanged.invoke()
                }
            }
            2 -> {
                val proceedingNext = second as Ref.BooleanRef
                val onConfirm = first as (Any?) -> Unit
                val packages = third as List<*>
                val selectedIndex = fourth as Ref.IntRef
                // The flag is set before onConfirm runs, so code triggered by the callback already
                // sees it; an index outside the list throws IndexOutOfBoundsException.
                proceedingNext.element = true
                onConfirm.invoke(packages[selectedIndex.element])
            }
            else -> {
                val actionTaken = first as Ref.BooleanRef
                val activity = second as HostActivity
                val info = fourth as UpdateInfo
                // The click counts as handled before either path runs; without an update action,
                // the version code is saved as ignored in launcher_prefs.
                actionTaken.element = true
                val onUpdate = third as (() -> Unit)?
                if (onUpdate != null) {
                    onUpdate.invoke()
                } else {
                    activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                        .putInt("update_ignored_version_code", info.versionCode).apply()
                }
            }
        }
    }
}
