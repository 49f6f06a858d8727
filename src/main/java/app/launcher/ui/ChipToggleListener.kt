/*
 * One click listener serves three roles, selected by mode. The two constructors pack different
 * argument types into the same untyped fields, and onClick casts them back according to mode. In
 * mode 0 a Chip is toggled: the listener works out the target visibility, runs guards that can
 * refuse the change, persists the new flag in launcher_prefs under a scoped key, then refreshes
 * the item action, badge, callback and item view. In other modes the stored arguments go to the
 * instrument cast idle or running menu.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupWindow
import app.launcher.ActivityLauncher
import app.cards.DesktopCardType
import app.cards.DesktopCardVisibility
import app.launcher.nav.BlockRegistry
import app.launcher.nav.NavBarItem
import app.launcher.nav.PrefKeyAppender
import app.settings.ItemClickTask
import app.settings.PermissionUtils
import app.statusbar.SensorType
import app.statusbar.StatusBarCover
import app.trafficlight.TrafficLightController
import app.boot.NavBarOverlay
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastIdleMenu
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastRunningMenu
import kotlin.jvm.internal.Ref

/**
 * 点击回调。按 [mode] 区分：
 * - 0: 切换条目在导航栏/状态栏中的显示
 * - 1: 仪表投屏空闲菜单项
 * - 其它: 仪表投屏运行菜单项
 */
internal class ChipToggleListener : View.OnClickListener {
    private val mode: Int
    /**
     * In mode 0 this holds the Context. In the menu modes it holds the shared handled
     * Ref.BooleanRef.
     */
    private val owner: Any
    /**
     * Holds a BarType in mode 0 and a menu Action enum otherwise. The matching branch of onClick
     * casts it back.
     */
    private val kindOrAction: Enum<*>
    private val chipOrMenu: Any
    /**
     * Holds the ImageButton badge in mode 0 and the PopupWindow in the menu modes.
     */
    private val badgeOrPopup: Any
    private val item: View
    /**
     * In mode 0 this is the status-changed callback, which is only invoked when a status item is
     * shown. In the menu modes it is the action callback. It may be null in either case.
     */
    private val callback: Function1<*, *>?

    constructor(
        context: Context,
        kind: BarType,
        chip: Chip,
        badge: ImageButton,
        item: View,
        onStatusChanged: ((SensorType) -> Unit)?
    ) {
        // The chip constructor always selects mode 0, so onClick casts owner to Context.
        mode = 0
        owner = context
        kindOrAction = kind
        chipOrMenu = chip
        badgeOrPopup = badge
        this.item = item
        callback = onStatusChanged
    }

    constructor(
        handled: Ref.BooleanRef,
        anchor: View,
        onAction: Function1<*, *>?,
        action: Enum<*>,
        menuView: View,
        popup: PopupWindow,
        mode: Int
    ) {
        // The caller must pass a non-zero mode here, because mode 0 would cast the Ref.BooleanRef
        // owner to Context. Mode 1 selects the idle menu and any other value the running menu.
        this.mode = mode
        owner = handled
        item = anchor
        callback = onAction
        kindOrAction = action
        chipOrMenu = menuView
        badgeOrPopup = popup
    }

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val context = owner as Context
                val kind = kindOrAction as BarType
                val chip = chipOrMenu as Chip
                val badge = badgeOrPopup as ImageButton
                val visible = StatusItemBinder.isItemVisible(context, kind, chip)
                // next is the target state. For example, a currently visible chip gives next =
                // false, which means hide it.
                val next = !visible
                // 关闭设置块前先检查设置卡片，不满足时弹出提示并保持原状态
                if (!next && kind == BarType.NAV_BAR && chip.navBlock == NavBarItem.SETTINGS) {
                    val ok = DesktopCardVisibility.isCardVisible(context, DesktopCardType.SETTING)
                    if (!ok) {
                        // If no host activity is found, no alert is shown, but the toggle is still
                        // refused by the return below.
                        StatusItemBinder.findHostActivity(context)?.let {
                            AppUtils.showAlert(it, it.getString(R.string.permission_required),
                                it.getString(R.string.desktop_card_setting_perm_tip),
                                icon = AlertLevel.INFO, okText = it.getString(R.string.button_yes))
                        }
                        return
                    }
                }
                // 导航栏块要出现时先尝试显示，失败则按导航栏是否已布局给出不同提示
                if (next && kind == BarType.NAV_BAR) {
                    // A block that is already visible skips revealBlock because of
                    // short-circuiting. A chip with no navBlock counts as shown. cpuMem reveals at
                    // the end with width 0, and the divider reveals at the start with the current
                    // width.
                    val hasOverlay = when {
                        chip.cpuMem -> BlockRegistry.isVisibleCpuMemBlock(context) ||
                                ActivityLauncher.revealBlock(context, end = true, seedIfAllOff = null, widthPx = 0)
                        chip.dividerChip ->
                            ActivityLauncher.revealBlock(context, end = false, seedIfAllOff = null,
                                widthPx = ActivityLauncher.currentWidthPx(context))
                        else -> {
                            val block = chip.navBlock
                            block == null || BlockRegistry.isBlockVisible(context, block) ||
                                    ActivityLauncher.revealBlock(context, end = false, seedIfAllOff = block, widthPx = 0)
                        }
                    }
                    if (!hasOverlay) {
                        val barView = NavBarOverlay.attachedRootRef?.get()
                        val scroll = barView?.findViewById<View>(R.id.nav_bar_scroll)
                        val row = barView?.findViewById<ViewGroup>(R.id.nav_bar_row)
                        // The bar counts as ready only if its root, scroll and row views exist and
                        // both widths are positive. Ready selects the permission tip, and
                        // otherwise the open-handoff tip is shown.
                        val ready = barView != null && scroll != null && row != null &&
                                scroll.width > 0 && row.width > 0
                        val msg = if (ready) R.string.nav_block_overlay_perm_tip
                                  else R.string.nav_block_overlay_open_handoff_tip
                        ActivityHelper.showResource(context, false, msg)
                        return
                    }
                }
                // 状态栏条目要出现时必须能放进 cover，否则拒绝
                if (next && kind == BarType.STATUS_BAR) {
                    val sensor = chip.statusItem
                    // A status chip without a statusItem skips the fit check and goes straight to
                    // persisting.
                    if (sensor != null) {
                        val cover = StatusBarCover.cover
                        // Because && binds tighter than ||, fits is true when an attached cover
                        // already contains the sensor, or when an attached cover has room for its
                        // measured width. Measuring only happens when the sensor is not already
                        // contained.
                        val fits = cover != null && cover.attached &&
                                ActivityLauncher.containsItem(cover.items, sensor) ||
                                cover != null && cover.attached &&
                                cover.fitsWidth(cover.measureItemWidth(sensor))
                        if (!fits) {
                            // A hidden cover gets the generic tip. A visible cover that is too
                            // narrow gets a tip naming the chip's label.
                            if (!StatusBarCover.isCoverVisible()) {
                                ActivityHelper.showResource(context, false, R.string.is_not_cover_tip)
                                return
                            }
                            val name = context.getString(chip.labelRes)
                            ActivityHelper.show(context, context.getString(R.string.cover_too_wide_tip, name), false)
                            return
                        }
                    }
                }
                // Each write calls ensurePrefsReady first and uses apply, so the write is
                // asynchronous. A NAV_BAR chip with neither cpuMem nor navBlock persists nothing.
                when (kind) {
                    BarType.NAV_BAR -> {
                        when {
                            chip.cpuMem -> {
                                ActivityLauncher.ensurePrefsReady(context)
                                context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                                    .edit().putBoolean(ActivityLauncher.scopedKey(context, "nav_bar_block_visible_cpu_mem"), next).apply()
                            }
                            else -> {
                                val block = chip.navBlock
                                if (block != null) {
                                    ActivityLauncher.ensurePrefsReady(context)
                                    context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                                        .edit().putBoolean(ActivityLauncher.scopedKey(context, "nav_bar_block_visible_" + block.key), next).apply()
                                    // PrefKeyAppender runs in the background only when a block is
                                    // being shown, never when it is hidden.
                                    if (next) ActivityLauncher.runInBackground(context, PrefKeyAppender(context, block.key, 0))
                                }
                            }
                        }
                    }
                    BarType.STATUS_BAR -> {
                        val item = chip.statusItem
                        if (item != null) {
                            ActivityLauncher.ensurePrefsReady(context)
                            context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                                .edit().putBoolean(ActivityLauncher.scopedKey(context, "status_bar_cover_item_visible_" + item.key), next).apply()
                            // 出现时把条目移到排序列表中的插入位置
                            if (next) {
                                val include = PermissionUtils.loadCoverOrder(context).toMutableList()
                                // Every existing copy of the key is dropped, so the key ends up
                                // once in the list. For example, [a, x, b] with insertIndex 1 on
                                // [a, b] becomes [a, x, b] again.
                                include.removeAll { it == item.key }
                                include.add(PermissionUtils.insertIndex(context, include), item.key)
                                PermissionUtils.saveCoverOrder(context, include)
                            }
                            if (item == SensorType.TRAFFIC_LIGHT) TrafficLightController.refresh(context)
                            // The refresh is posted to the cover's main handler instead of running
                            // inline.
                            StatusBarCover.mainHandler.post(ItemClickTask(context, 10))
                        }
                    }
                }
                // These steps run only after every guard has passed, so a refused toggle leaves
                // the badge and prefs untouched.
                StatusItemBinder.runItemAction(context, kind)
                badge.setImageResource(if (next) R.drawable.item_badge_remove else R.drawable.item_badge_add)
                // The callback fires only when a status item becomes visible, not when it is
                // hidden.
                if (next && kind == BarType.STATUS_BAR) {
                    @Suppress("UNCHECKED_CAST")
                    chip.statusItem?.let { (callback as ((SensorType) -> Unit)?)?.invoke(it) }
                }
                // item here is the View field. The local item of the STATUS_BAR branch is out of
                // scope at this point.
                CardAnimationHelper.refreshItem(item)
            }

            // The unpacking is cast back in the same order as the second constructor, and the
            // clicked view is passed on as well.
            1 -> InstrumentCastIdleMenu.onActionClick(
                owner as Ref.BooleanRef, item, callback,
                kindOrAction as InstrumentCastIdleMenu.Action,
                chipOrMenu as View, badgeOrPopup as PopupWindow, v
            )

            else -> InstrumentCastRunningMenu.onActionClick(
                owner as Ref.BooleanRef, item, callback,
                kindOrAction as InstrumentCastRunningMenu.Action,
                chipOrMenu as View, badgeOrPopup as PopupWindow, v
            )
        }
    }
}
