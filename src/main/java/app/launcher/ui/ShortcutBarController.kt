/*
 * Builds and keeps up to date the shortcut tiles inside cardWork from the "shortcut_components"
 * preference. That preference is a "|"-separated list of "package/activity" strings or the
 * system-desktop marker. populateShortcuts reads and checks the list, and rebuilds the tile views
 * only when a key made of the slot count and the entries changes. It then sizes the card with
 * resizeContainer. Icons load on activity.iconExecutor and are applied through
 * activity.mainHandler. refresh, invalidate and pruneUnavailable clear lastShortcutKey so that the
 * next populate rebuilds, and openShortcutPicker is bound to every tile and to the "+" button.
 */
package app.launcher.ui

import android.content.ComponentName
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.boot.Analytics
import app.boot.AnalyticsEvent
import app.boot.LauncherHelper
import app.launcher.ui.LauncherSettings
import app.boot.PermissionUtil
import app.launcher.BackgroundTasks
import app.launcher.LaunchGuard
import app.launcher.ServiceController
import app.pip.DockManager
import app.starter.ActivityStarter
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity
import java.lang.ref.WeakReference

/**
 * 快捷栏控制器（cardWork 卡片中的快捷方式磁贴）。
 * 负责：全量重建（populateShortcuts）、按当前条目数重算 cardWork 宽度（resizeContainer）、
 * 单个磁贴图标加载、失效条目清理（pruneUnavailable）、以及打开快捷方式选择器
 * （openShortcutPicker）入口。
 *
 * @param activity 宿主（MainActivity）实例
 * @param appRepository app 相关动作接口
 * @param settingsSource 提供 DesktopAppearanceController 的惰性 getter
 */
class ShortcutBarController(
    val activity: MainActivity,
    val appRepository: CacheCleaner,
    settingsSource: () -> Any?
) {
    /**
     * The lambda is called on each use, and its result is cast to DesktopAppearanceController in
     * populateShortcuts and openShortcutPicker. It must therefore return that type by the time
     * either method runs.
     */
    val settingsProvider: () -> Any? = settingsSource

    /** 快捷方式内容 key 缓存：仅当条目内容变化时才全量销毁+重建 View */
    var lastShortcutKey: String? = null

    /** 「+」按钮图标的标记，调整宽度时跳过它 */
    val placeholderTag = Any()

    /** 清缓存后立即全量重建一次，界面就绪后再重建一次 */
    fun refresh() {
        // Clearing the key first makes both populate calls below skip the cache check.
        lastShortcutKey = null
        // Both rebuilds are skipped while the binding is not ready.
        if (!activity.isBindingReady()) return
        // The first rebuild runs at once. A second rebuild is posted so it runs after the
        // container is attached.
        invalidate()
        activity.binding.shortcutContainer.post {
            if (!activity.isBindingReady()) return@post
            populateShortcuts(true)
        }
    }

    /** 清理不可用（无效）的快捷方式条目（已卸载 / 组件丢失 / 畸形串） */
    fun pruneUnavailable(): Boolean {
        // Only the list as read is written back: at most five distinct, well-formed entries. So
        // when a write happens, duplicates, entries without "/" and anything past the fifth are
        // dropped from storage too.
        val components = readShortcutComponents()
        if (components.isEmpty()) return false

        // Example: if the list is ["a/b", "x/y"] and x/y no longer resolves, "a/b" alone is saved
        // and true is returned.
        val filtered = components.filter { isComponentValid(it) }
        if (filtered.size != components.size) {
            activity.launcherPrefs.edit().putString("shortcut_components", filtered.joinToString("|")).apply()
            // 已变更，使缓存失效，下次 populate 时重建
            lastShortcutKey = null
            return true
        }
        return false
    }

    /** 使快捷方式缓存失效并强制重建快捷栏 */
    fun invalidate() {
        lastShortcutKey = null
        populateShortcuts(true)
    }

    /**
     * 从 SharedPreferences 读取快捷方式组件列表（最多 5 个）
     */
    fun readShortcutComponents(): List<String> {
        // A missing preference gives an empty list, so pruneUnavailable returns false and populate
        // shows only the "+" tile.
        val shortcutsRaw = activity.launcherPrefs.getString("shortcut_components", null) ?: return emptyList()
        // Example: "a/b|junk|a/b|@oem_system_desktop@" gives ["a/b", "@oem_system_desktop@"].
        // "junk" has no "/" and the second "a/b" is a duplicate.
        return shortcutsRaw.split("|").filter {
            it == "@oem_system_desktop@" || it.contains("/")
        }.distinct().take(5)
    }

    /**
     * A normal entry is valid only if it splits into a non-empty package and a non-empty class
     * that the package manager can resolve. A failed lookup becomes false through runCatching
     * rather than throwing.
     */
    fun isComponentValid(component: String): Boolean {
        if (component == "@oem_system_desktop@") {
            // 系统桌面入口：能找到系统桌面才算有效
            return PermissionUtil.findSystemDesktop(activity) != null
        }
        // limit = 2 splits on the first "/" only. "com.a/com.a.Main" gives ["com.a",
        // "com.a.Main"], while "/x" or "com.a/" fails the emptiness check.
        val parts = component.split("/", limit = 2)
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return false
        return runCatching {
            activity.packageManager.getActivityInfo(ComponentName(parts[0], parts[1]), 0)
        }.isSuccess
    }

    /** 在后台线程加载图标，完成后设置到仍绑定该条目的 ImageView 上 */
    fun loadIcon(iv: ImageView, key: String, loader: () -> Drawable?) {
        // The loader runs off the main thread. The drawable is posted back to mainHandler so the
        // view is touched on the main thread only. If the executor refuses the task, the error is
        // swallowed and the view keeps its starting image.
        try {
            activity.iconExecutor.execute {
                val drawable = loader()
                activity.mainHandler.post {
                    if (iv.tag == key) iv.setImageDrawable(drawable)
                }
            }
        } catch (e: Throwable) {
            // 提交失败时保留当前图标
        }
    }

    /**
     * Builds the "+" tile: a vertical LinearLayout of itemWidth that holds a TextView icon and a
     * one-line hint label. Both the tile and the icon are bound to openShortcutPicker for both
     * actions, so either gesture opens the picker.
     */
    fun createAddButton(itemWidth: Int, itemSpacing: Int, primaryColor: Int): LinearLayout {
        val btn = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            val hp = itemSpacing / 2
            setPadding(hp, AppUtils.dp(activity, 4), hp, AppUtils.dpToPx(activity, 4))
        }
        val addSize = activity.resources.getDimensionPixelSize(R.dimen.shortcut_icon_size)

        val iv = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(addSize, addSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            text = "+"
            LauncherHelper.setScaledTextSize(this, 25f)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(activity.getColor(R.color.shortcut_widget_accent))
            gravity = Gravity.CENTER
            background = activity.getDrawable(R.drawable.shortcut_text_icon_bg)
            includeFontPadding = false
            isClickable = true
            isFocusable = true
            // placeholderTag lets resizeContainer find this icon and leave it at its square
            // shortcut_icon_size.
            tag = placeholderTag
        }

        val label = TextView(activity).apply {
            text = activity.getString(R.string.shortcut_add_hint)
            LauncherHelper.setScaledTextSize(this, 11f)
            setTextColor(primaryColor)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = AppUtils.dpToPx(activity, 6)
            }
        }
        btn.addView(iv)
        btn.addView(label)
        val openPicker = { openShortcutPicker() }
        val handler = activity.mainHandler
        AppUtils.bindClickActions(btn, handler, openPicker, openPicker)
        AppUtils.bindClickActions(iv, handler, openPicker, openPicker)
        return btn
    }

    /** 按当前条目数（无子项时按配置推算）调整 cardWork 宽度 */
    fun resizeToContent() {
        val shortcutContainer = activity.binding.shortcutContainer
        // With no children yet, the count is estimated from prefs. With slots 3 and five stored
        // entries it is 3, with no "+". With slots 3 and one entry it is 1 + 1 = 2. With no
        // entries it is 1.
        val count = if (shortcutContainer.childCount > 0) shortcutContainer.childCount else {
            val slots = LauncherSettings.prefs(activity).getInt("shortcut_visible_slot_count", 5).coerceIn(1, 5)
            val shown = readShortcutComponents().take(slots).size
            val content = shown + (if (shown < slots) 1 else 0)
            if (content < 1) 1 else content
        }
        resizeContainer(count)
    }

    /**
     * Widens each tile and its text labels to itemWidth, then sets cardWork to a fixed width for
     * itemCount tiles. That width is capped at the visible slot count and never drops below one
     * tile.
     */
    fun resizeContainer(itemCount: Int) {
        // 卡片已处于行宽均分布局时交由其处理
        if (DockManager.containsView(activity.binding.cardWork)) {
            DockManager.equalizeRowWidths(activity.binding.cardWork, activity)
            return
        }
        val itemWidth = activity.resources.getDimensionPixelSize(R.dimen.shortcut_item_width)
        val cardPadding = activity.resources.getDimensionPixelSize(R.dimen.shortcut_card_padding)
        val shortcutContainer = activity.binding.shortcutContainer
        val rowCount = shortcutContainer.childCount
        // 同步子项及其文字的宽度为当前磁贴宽度
        for (i in 0 until rowCount) {
            val child = shortcutContainer.getChildAt(i)
            child.layoutParams?.let { lp ->
                if (lp.width != itemWidth) {
                    lp.width = itemWidth
                    child.layoutParams = lp
                }
            }
            val container = child as? LinearLayout ?: continue
            for (j in 0 until container.childCount) {
                val sub = container.getChildAt(j)
                // The "+" icon is left out so it keeps its square size; only label TextViews are
                // stretched to the tile width.
                if (sub is TextView && sub.tag !== placeholderTag) {
                    sub.layoutParams?.let { lp ->
                        if (lp.width != itemWidth) {
                            lp.width = itemWidth
                            sub.layoutParams = lp
                        }
                    }
                }
            }
        }
        val slotCount = LauncherSettings.prefs(activity).getInt("shortcut_visible_slot_count", 5).coerceIn(1, 5)
        // Example: itemWidth 100, cardPadding 10 and 5 slots give a cap of 520. With itemCount 3
        // the width is 320, with 6 it is capped at 520, and with 0 it is treated as 1, giving 120.
        val maxShowWidth = itemWidth * slotCount + cardPadding * 2
        val effectiveCount = if (itemCount < 1) 1 else itemCount
        val fullWidth = effectiveCount * itemWidth + cardPadding * 2
        val targetWidth = minOf(fullWidth, maxShowWidth)
        val lp = activity.binding.cardWork.layoutParams as LinearLayout.LayoutParams
        val minWidth = itemWidth + cardPadding * 2  // 至少一格，避免宽度归零
        val newWidth = maxOf(targetWidth, minWidth)
        // layoutParams are reassigned only on a change, so an unchanged width does not request a
        // new layout. weight is forced to 0 so LinearLayout does not hand extra space to the card
        // beyond the fixed width.
        if (lp.width != newWidth || lp.weight != 0f) {
            lp.width = newWidth
            lp.weight = 0f
            activity.binding.cardWork.layoutParams = lp
        }
        activity.binding.cardWork.minimumWidth = 0
        activity.binding.cardsScroll.scrollTo(0, 0)
        // 布局完成后再归位一次
        activity.binding.cardsScroll.post { activity.binding.cardsScroll.scrollTo(0, 0) }
    }

    /** 填充快捷栏内容：系统桌面入口与应用入口磁贴，未满槽位时末尾补「+」 */
    fun populateShortcuts(forceRetry: Boolean) {
        // Rebuilds the tiles unless the cache key matches. With forceRetry, a pass that hits
        // unavailable entries schedules one more pass after 1500 ms. That pass uses false, so
        // retries never chain.
        val shortcutContainer = activity.binding.shortcutContainer
        val slotCount = LauncherSettings.prefs(activity).getInt("shortcut_visible_slot_count", 5).coerceIn(1, 5)
        var components = readShortcutComponents().take(slotCount)
        // 失效条目清理：>=2 条且部分（非全部）失效时先 prune，再重读
        if (components.size >= 2) {
            val invalidCount = components.count { c -> !isComponentValid(c) }
            // Pruning happens only on a partial failure. Example: three entries with one invalid
            // are pruned and reread as two. If every entry fails, nothing is removed from storage,
            // and the tiles are just not shown.
            if (invalidCount >= 1 && invalidCount < components.size) {
                pruneUnavailable()
                components = readShortcutComponents().take(slotCount)
                lastShortcutKey = null
            }
        }

        // 缓存：仅当条目内容变化时才全量重建；cacheKey 带上槽位数
        val cacheKey = "$slotCount|" + components.joinToString("|")
        // A hit also needs existing children, so a container that has been emptied is always
        // rebuilt even if the key matches.
        if (lastShortcutKey == cacheKey && shortcutContainer.childCount > 0) {
            resizeContainer(shortcutContainer.childCount)
            return
        }

        shortcutContainer.removeAllViews()
        val primaryColor = LauncherHelper.getThemeTextColor((settingsProvider.invoke() as DesktopAppearanceController).activity)
        val itemWidth = activity.resources.getDimensionPixelSize(R.dimen.shortcut_item_width)
        val itemSpacing = activity.resources.getDimensionPixelSize(R.dimen.shortcut_item_spacing)
        val iconSize = activity.resources.getDimensionPixelSize(R.dimen.shortcut_icon_size)

        // 空态只显示「+」占位
        if (components.isEmpty()) {
            if (shortcutContainer.childCount <= 0) {
                shortcutContainer.addView(createAddButton(itemWidth, itemSpacing, primaryColor))
                resizeContainer(1)
            }
            // "" never equals a cacheKey, which always starts with the slot count. So the empty
            // state is rebuilt on every call.
            lastShortcutKey = ""
            if (DockManager.containsView(activity.binding.cardWork)) {
                DockManager.equalizeRowWidths(activity.binding.cardWork, activity)
            }
            return
        }

        // anyMissing：本轮遇到不可用条目（不可用条目不占位）
        var anyMissing = false
        // laidOut counts only tiles actually added, and it decides whether "+" is appended and how
        // wide the card becomes.
        var laidOut = 0
        for (component in components) {
            val isOem = component == "@oem_system_desktop@"
            val handler = activity.mainHandler

            if (isOem) {
                if (!isComponentValid(component)) {
                    anyMissing = true
                } else {
                    val container = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                        val hp = itemSpacing / 2
                        setPadding(hp, AppUtils.dpToPx(activity, 4), hp, AppUtils.dpToPx(activity, 4))
                    }
                    val iconView = ImageView(activity).apply {
                        layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER_HORIZONTAL }
                        tag = component  // 异步加载图标完成时据此校验
                        setImageResource(R.drawable.ic_launcher)  // 初值占位，加载后切真图
                        background = null
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        isClickable = true
                        isFocusable = true
                    }
                    loadIcon(iconView, component) { PermissionUtil.loadSystemDesktopIcon(activity) }
                    val label = TextView(activity).apply {
                        text = activity.getString(R.string.icon_system_desktop)
                        LauncherHelper.setScaledTextSize(this, 11f)
                        setTextColor(primaryColor)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        gravity = Gravity.CENTER_HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = AppUtils.dpToPx(activity, 6)
                        }
                    }
                    container.addView(iconView)
                    container.addView(label)
                    val openDesktop = { activity.openSystemDesktop() }
                    // The tile and its icon get the same two actions, so touching either behaves
                    // the same: the picker, or opening the system desktop.
                    AppUtils.bindClickActions(container, handler, { openShortcutPicker() }, openDesktop)
                    AppUtils.bindClickActions(iconView, handler, { openShortcutPicker() }, openDesktop)
                    shortcutContainer.addView(container)
                    laidOut++
                }
            } else {
                val parts = component.split("/", limit = 2)
                if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                    // Unlike isComponentValid, this keeps the ActivityInfo. The label is read from
                    // it right away and the icon later in the background.
                    val ai = runCatching {
                        activity.packageManager.getActivityInfo(
                            ComponentName(parts[0], parts[1]), 0
                        )
                    }.getOrNull()
                    if (ai == null) {
                        // 已卸载/已禁用：不显示
                        anyMissing = true
                    } else {
                        val container = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_HORIZONTAL
                            layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            val hp = itemSpacing / 2
                            setPadding(hp, AppUtils.dpToPx(activity, 4), hp, AppUtils.dpToPx(activity, 4))
                        }
                        val iconView = ImageView(activity).apply {
                            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER_HORIZONTAL }
                            tag = component  // 异步加载图标完成时据此校验
                            setImageDrawable(null)
                            background = null
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            isClickable = true
                            isFocusable = true
                        }
                        val packageManager = activity.packageManager
                        // The icon starts empty. ai and packageManager are captured here, so the
                        // background loader needs no further lookups.
                        loadIcon(iconView, component) { ai.loadIcon(packageManager) }
                        val tv = TextView(activity).apply {
                            text = ai.loadLabel(activity.packageManager).toString()
                            LauncherHelper.setScaledTextSize(this, 11f)
                            setTextColor(primaryColor)
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            gravity = Gravity.CENTER_HORIZONTAL
                            layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                topMargin = AppUtils.dpToPx(activity, 6)
                            }
                        }
                        container.addView(iconView)
                        container.addView(tv)
                        // The already-split parts are passed along, so launchShortcut receives the
                        // package and class without parsing again.
                        val launch = { activity.launchShortcut(component, parts) }
                        AppUtils.bindClickActions(container, handler, { openShortcutPicker() }, launch)
                        AppUtils.bindClickActions(iconView, handler, { openShortcutPicker() }, launch)
                        shortcutContainer.addView(container)
                        laidOut++
                    }
                } else anyMissing = true  // 畸形串视为不可用
            }
        }

        // 末尾「+」：实际布入磁贴数 < 槽位数才补
        val addSlot = if (laidOut < slotCount) 1 else 0
        if (addSlot != 0) shortcutContainer.addView(createAddButton(itemWidth, itemSpacing, primaryColor))
        val laidContent = laidOut + addSlot
        if (laidContent == 0) {
            if (shortcutContainer.childCount <= 0) {
                shortcutContainer.addView(createAddButton(itemWidth, itemSpacing, primaryColor))
                resizeContainer(1)
            }
            lastShortcutKey = if (anyMissing) null else cacheKey
            if (DockManager.containsView(activity.binding.cardWork)) {
                DockManager.equalizeRowWidths(activity.binding.cardWork, activity)
            }
            if (forceRetry && components.isNotEmpty() && anyMissing) {
                activity.mainHandler.postDelayed({ populateShortcuts(false) }, 1500L)
            }
            return
        }
        resizeContainer(laidContent)

        // 仅全部可渲染时才缓存；有不可用条目时不写缓存，并延迟重试一次
        lastShortcutKey = if (anyMissing) null else cacheKey
        if (DockManager.containsView(activity.binding.cardWork)) {
            DockManager.equalizeRowWidths(activity.binding.cardWork, activity)
        }
        if (forceRetry && components.isNotEmpty() && anyMissing) {
            activity.mainHandler.postDelayed({ populateShortcuts(false) }, 1500L)
        }
    }

    /** 打开快捷方式选择器 */
    fun openShortcutPicker() {
        // An open picker overlay is dismissed instead of opening anything. When not hiding and a
        // live ShortcutPickerActivity exists, it is brought forward and the method returns. In the
        // other two states the method goes on to open the picker after the early work.
        val pipState = ServiceController.pipState
        if (!pipState.hiding) {
            if (pipState.isVisible()) {
                ServiceController.dismiss(true)
                return
            }
            val existing = ShortcutPickerActivity.currentRef?.get()
                ?.takeIf { !it.isFinishing && !it.isDestroyed }
            if (existing != null) {
                existing.bringToFront()
                return
            }
        } else if (!pipState.isVisible()) {
            // While hiding with nothing visible, a live picker is brought forward through its own
            // uiQueue, and the method still continues below.
            val existing = ShortcutPickerActivity.currentRef?.get()
                ?.takeIf { !it.isFinishing && !it.isDestroyed }
            if (existing != null) {
                existing.uiQueue.post { existing.bringToFront() }
            }
        } else {
            ServiceController.dismiss(false)
        }
        (settingsProvider.invoke() as DesktopAppearanceController).cancelDockDrag()
        // This runs before the debounce, so even a repeat request that is then ignored can rewrite
        // the preference and rebuild the bar.
        if (pruneUnavailable()) invalidate()  // 清无效条目后重绘
        val appContext = activity.applicationContext
        // The picker's preload runs on BackgroundTasks.executor with the application context, so
        // no activity reference is held by the task.
        BackgroundTasks.executor.execute { ShortcutPickerActivity.preload(appContext) }
        // 50ms 内的重复打开请求直接忽略
        synchronized(LaunchGuard.lock) {
            val now = SystemClock.elapsedRealtime()
            if (now - LaunchGuard.lastOpenAt < 50L) return
            LaunchGuard.lastOpenAt = now
        }
        Analytics.track(AnalyticsEvent.ShortcutPicker)
        val pickerContext = activity.applicationContext
        // The controller is stored weakly in ServiceController before the start. It is also passed
        // to onShortcutPickerLaunched, which is given to ActivityStarter as the trailing lambda
        // along with openActivityFallback.
        ServiceController.shortcutPickerRef = WeakReference(this)
        ActivityStarter.start(
            pickerContext,
            ServiceController.shortcutPickerTarget,
            ServiceController::openActivityFallback
        ) { ServiceController.onShortcutPickerLaunched(pickerContext, this) }
    }
}
