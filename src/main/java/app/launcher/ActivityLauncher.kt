package app.launcher

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import app.boot.AdbStateNotifier
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.boot.NavBarBootCoordinator
import app.boot.NavBarOverlay
import app.callback.AcAction
import app.cache.BarSpaceInstance
import app.cards.DesktopCardType
import app.launcher.nav.AccessibilityState
import app.launcher.nav.AdbState
import app.launcher.nav.AppListAdapter
import app.launcher.nav.BlockRegistry
import app.launcher.nav.NavBarItem
import app.launcher.nav.NavShortcuts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import java.util.concurrent.Executors

/**
 * The nav bar's stored layout (block visibility, spaces, dividers, order, app shortcuts), scoped
 * per screen orientation, with the small state checks around it (ADB and accessibility status,
 * the desktop card order, room left on the bar).
 */
object ActivityLauncher {
    private const val PREFS = "launcher_prefs"
    private const val PORTRAIT_SUFFIX = "_portrait"
    private const val MIGRATED_KEY = "nav_bar_portrait_scope_migrated"
    private const val NAV_ORDER_KEY = "nav_bar_order"
    private const val NAV_SPACES_KEY = "nav_bar_spaces"
    private const val NAV_DIVIDERS_KEY = "nav_bar_dividers"
    private const val CARD_ORDER_KEY = "desktop_card_order"

    /** Tag keys the reorder row gives its space and divider views. */
    private const val TAG_SPACE_ID = 2131297550
    private const val TAG_DIVIDER_ID = 2131297546

    /** The reorder row of the nav bar. */
    private const val REORDER_ROW_ID = 2131296966

    private val worker = Executors.newSingleThreadExecutor()

    /** Set when the last room check failed because the bar had no room, not because it was not laid out. */
    @Volatile private var lastNoRoom = false

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- keys scoped per orientation ----

    /** [key] for the current screen orientation: portrait keys carry a "_portrait" suffix. */
    fun scopedKey(context: Context, key: String): String =
        if (LanguageManager.isPortraitScreen(context)) key + PORTRAIT_SUFFIX else key

    fun prefixedKey(context: Context, key: String): String = scopedKey(context, key)

    /**
     * The first time the portrait scope is used, the nav-bar and status-bar settings stored so far
     * (landscape) are copied to it, so turning the screen keeps the user's choices.
     */
    fun ensureMigrated(context: Context) {
        val prefs = prefs(context)
        if (!LanguageManager.isPortraitScreen(context) || prefs.getBoolean(MIGRATED_KEY, false)) return
        val editor = prefs.edit()
        for ((key, value) in prefs.all) {
            if (key.endsWith(PORTRAIT_SUFFIX)) continue
            if (!key.startsWith("nav_bar_") && !key.startsWith("status_bar_cover_")) continue
            val scoped = key + PORTRAIT_SUFFIX
            if (prefs.contains(scoped)) continue
            when (value) {
                is Boolean -> editor.putBoolean(scoped, value)
                is String -> editor.putString(scoped, value)
                is Int -> editor.putInt(scoped, value)
                is Long -> editor.putLong(scoped, value)
                is Float -> editor.putFloat(scoped, value)
            }
        }
        editor.putBoolean(MIGRATED_KEY, true).apply()
    }

    fun initLauncher(context: Context) = ensureMigrated(context)
    fun ensureInitialized(context: Context) = ensureMigrated(context)
    fun ensurePrefs(context: Context) = ensureMigrated(context)
    fun ensurePrefsReady(context: Context) = ensureMigrated(context)

    // ---- block visibility ----

    fun isItemVisible(context: Context, item: NavBarItem): Boolean = BlockRegistry.isBlockVisible(context, item)

    fun isNavItemVisible(context: Context, item: NavBarItem): Boolean = BlockRegistry.isBlockVisible(context, item)

    fun isCpuMemVisible(context: Context): Boolean = BlockRegistry.isVisibleCpuMemBlock(context)

    fun isMusicRowEnabled(context: Context): Boolean = BlockRegistry.isBlockVisible(context, NavBarItem.MUSIC)

    /** The app-shortcut row shows once any of its four slots holds a package. */
    fun isShortcutRowEnabled(context: Context): Boolean = getSavedApps(context).isNotEmpty()

    /** The packages stored in the nav bar's app-shortcut slots, in slot order. */
    fun getSavedApps(context: Context): List<String> =
        (0..3).mapNotNull { NavShortcuts.getShortcutPackage(context, it) }

    fun isLandscapeLayout(context: Context): Boolean = !LanguageManager.isPortraitScreen(context)

    fun <T> containsItem(items: Collection<T>, item: T): Boolean = items.contains(item)

    // ---- order ----

    fun hasOrder(context: Context): Boolean = prefs(context).contains(scopedKey(context, NAV_ORDER_KEY))

    /** The stored order of the bar's blocks; before any is stored, the blocks' own order. */
    fun loadOrder(context: Context): List<String> {
        ensureMigrated(context)
        return prefs(context).getString(scopedKey(context, NAV_ORDER_KEY), null)
            ?.split(',')?.filter { it.isNotBlank() }
            ?: NavBarItem.entries.map { it.key }
    }

    fun getNavOrder(context: Context): List<String> = loadOrder(context)

    fun saveOrder(context: Context, order: List<String>) {
        prefs(context).edit().putString(scopedKey(context, NAV_ORDER_KEY), order.joinToString(",")).apply()
    }

    fun saveNavOrder(context: Context, order: List<String>) = saveOrder(context, order)

    /** Where a newly shown key goes in [keys]: at the end. */
    fun insertionIndex(context: Context, keys: List<String>): Int = keys.size

    /** Applies [edit] to the stored order and saves the result. */
    fun dispatch(context: Context, edit: (MutableList<String>) -> Any?) {
        val order = loadOrder(context).toMutableList()
        edit(order)
        saveOrder(context, order)
    }

    fun registerSpaceItem(context: Context, edit: (MutableList<String>) -> Any?) = dispatch(context, edit)

    fun runInBackground(context: Context, edit: (MutableList<String>) -> Any?) {
        val appContext = context.applicationContext
        worker.execute { dispatch(appContext, edit) }
    }

    /** Drops order entries of spaces and dividers that no longer exist. */
    fun syncNavConfig(context: Context) {
        ensureMigrated(context)
        if (!hasOrder(context)) return
        val spaces = loadSpaces(context).map { "spc_" + it.id }.toSet()
        val dividers = loadSpaceIds(context).map { "div_$it" }.toSet()
        val order = loadOrder(context)
        val kept = order.filter {
            (!it.startsWith("spc_") || it in spaces) && (!it.startsWith("div_") || it in dividers)
        }
        if (kept.size != order.size) saveOrder(context, kept)
    }

    // ---- spaces ("id:widthDp") and dividers (ids) ----

    internal fun loadSpaces(context: Context): List<BarSpaceInstance> =
        prefs(context).getString(scopedKey(context, NAV_SPACES_KEY), null)
            ?.split(',')
            ?.mapNotNull { entry ->
                val parts = entry.split(':')
                val width = parts.getOrNull(1)?.toIntOrNull()
                if (parts[0].isBlank() || width == null) null else BarSpaceInstance(parts[0], width)
            }
            ?: emptyList()

    internal fun saveSpaces(context: Context, spaces: List<BarSpaceInstance>) {
        prefs(context).edit()
            .putString(scopedKey(context, NAV_SPACES_KEY), spaces.joinToString(",") { "${it.id}:${it.widthDp}" })
            .apply()
    }

    internal fun getSpaces(context: Context): List<BarSpaceInstance> = loadSpaces(context)

    internal fun getNavSpaceIds(context: Context): List<BarSpaceInstance> = loadSpaces(context)

    fun loadSpaceIds(context: Context): List<String> {
        ensureMigrated(context)
        return prefs(context).getString(scopedKey(context, NAV_DIVIDERS_KEY), null)
            ?.split(',')?.filter { it.isNotBlank() }
            ?: emptyList()
    }

    fun saveSpaceIds(context: Context, ids: List<String>) {
        prefs(context).edit().putString(scopedKey(context, NAV_DIVIDERS_KEY), ids.joinToString(",")).apply()
    }

    fun getDividerIds(context: Context): List<String> = loadSpaceIds(context)

    /** Gives [row] one blank view per stored space, at its width, and drops views of removed spaces. */
    fun syncSpaceViews(row: ViewGroup, context: Context) {
        val spaces = loadSpaces(context)
        val ids = spaces.map { it.id }.toSet()
        for (i in row.childCount - 1 downTo 0) {
            val child = row.getChildAt(i)
            val id = child.getTag(TAG_SPACE_ID) as? String ?: continue
            if (id !in ids) row.removeViewAt(i)
        }
        for (space in spaces) {
            val width = LauncherHelper.scaleDp(context, space.widthDp.toFloat()).toInt()
            val existing = (0 until row.childCount).map { row.getChildAt(it) }
                .firstOrNull { it.getTag(TAG_SPACE_ID) == space.id }
            val view = existing ?: View(row.context).also {
                it.setTag(TAG_SPACE_ID, space.id)
                row.addView(it, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            val lp = view.layoutParams
            if (lp.width != width) {
                lp.width = width
                view.layoutParams = lp
            }
        }
    }

    /** Gives [row] one thin divider view per stored divider id, and drops views of removed ones. */
    fun syncDividerViews(row: ViewGroup, context: Context) {
        val ids = loadSpaceIds(context)
        for (i in row.childCount - 1 downTo 0) {
            val id = row.getChildAt(i).getTag(TAG_DIVIDER_ID) as? String ?: continue
            if (id !in ids) row.removeViewAt(i)
        }
        val width = LauncherHelper.scaleDp(context, 1.0f).toInt().coerceAtLeast(1)
        for (id in ids) {
            val exists = (0 until row.childCount).any { row.getChildAt(it).getTag(TAG_DIVIDER_ID) == id }
            if (exists) continue
            val divider = View(row.context)
            divider.setTag(TAG_DIVIDER_ID, id)
            divider.setBackgroundColor(LauncherHelper.getDividerColor(context))
            row.addView(divider, ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    // ---- the nav-bar views ----

    fun prepareView(context: Context, root: View) = LauncherHelper.prepareView(root)

    fun visibleChildren(group: ViewGroup): List<View> =
        (0 until group.childCount).map { group.getChildAt(it) }.filter { it.visibility == View.VISIBLE }

    /** In portrait the row's children sit edge to edge; landscape gaps are set by the caller. */
    fun applyGroupMargins(group: ViewGroup, context: Context) {
        if (isLandscapeLayout(context)) return
        for (child in visibleChildren(group)) {
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams ?: continue
            if (lp.marginStart != 0 || lp.marginEnd != 0) {
                lp.marginStart = 0
                lp.marginEnd = 0
                child.layoutParams = lp
            }
        }
    }

    /** The row keeps a small side padding in portrait and none in landscape. */
    fun applyGroupPadding(group: ViewGroup, context: Context) {
        val side = if (isLandscapeLayout(context)) 0 else LauncherHelper.scaleDp(context, 4.0f).toInt()
        if (group.paddingStart != side || group.paddingEnd != side) {
            group.setPaddingRelative(side, group.paddingTop, side, group.paddingBottom)
        }
    }

    // ---- room on the bar ----

    /** The width of a new space, from the last width the user chose, in pixels. */
    fun currentWidthPx(context: Context): Int {
        ensureMigrated(context)
        val dp = prefs(context).getInt(scopedKey(context, "nav_bar_space_last_width_dp"), 16).coerceIn(4, 64)
        return LauncherHelper.scaleDp(context, dp.toFloat()).toInt()
    }

    /**
     * Whether the laid-out nav bar has room to show one more block ([widthPx], or the width of
     * the block [seedIfAllOff] would bring back when nothing is shown). The blocks have the bar's
     * scrolling width; what its row holds after them scrolls on. [end] asks for the room at the
     * row's end, which the free space at either end serves alike.
     */
    fun revealBlock(context: Context, end: Boolean, seedIfAllOff: NavBarItem?, widthPx: Int): Boolean {
        val root = NavBarOverlay.attachedRootRef?.get()
        val row = root?.findViewById<ViewGroup>(REORDER_ROW_ID)
        val scroll = root?.findViewById<View>(com.fenvevia.qiangu.launcher.R.id.nav_bar_scroll)
        if (row == null || scroll == null || scroll.width <= 0) {
            lastNoRoom = false
            return false
        }
        val visible = visibleChildren(row)
        val seedWidth = seedIfAllOff?.let { root.findViewById<View>(it.viewId)?.width } ?: 0
        val need = when {
            widthPx > 0 -> widthPx
            visible.isEmpty() && seedWidth > 0 -> seedWidth
            visible.isNotEmpty() -> visible.maxOf { it.width }
            else -> LauncherHelper.scaleDp(context, 48.0f).toInt()
        }
        val used = visible.sumOf { child ->
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
            child.width + (lp?.marginStart ?: 0) + (lp?.marginEnd ?: 0)
        }
        val fits = scroll.width - row.paddingStart - row.paddingEnd - used >= need
        lastNoRoom = !fits
        return fits
    }

    fun checkAccessibility(context: Context, end: Boolean, item: NavBarItem?, widthPx: Int): Boolean =
        revealBlock(context, end, item, widthPx)

    /** The orientation scope the stored layout belongs to: 0 landscape, 1 portrait. */
    fun getPageIndex(context: Context): Int = if (LanguageManager.isPortraitScreen(context)) 1 else 0

    fun isPageSlotFree(context: Context, end: Boolean, item: NavBarItem?, pageIndex: Int): Boolean =
        pageIndex == getPageIndex(context) && revealBlock(context, end, item, currentWidthPx(context))

    /** Whether the last refused room check found a full bar (rather than a bar not laid out). */
    fun isNavBarMessage(): Boolean = lastNoRoom

    /** The message that replaces the nav-bar hints while the bar is not laid out, else null. */
    fun findOverrideTitleRes(context: Context): Int? {
        val root = NavBarOverlay.attachedRootRef?.get()
        return if (root == null || !root.isAttachedToWindow) com.fenvevia.qiangu.launcher.R.string.nav_bar_not_laid_out else null
    }

    // ---- the nav bar's app popups ----

    /**
     * Shows [apps] in the popup's list ([contentView]), reusing [previous] when there is one.
     * [marker] is the caller's task that marks the list's state; rows report clicks to [onClick].
     */
    fun attachAdapter(
        activity: MainActivity,
        contentView: View,
        apps: List<ResolveInfo>,
        marker: Any?,
        onClick: AcAction,
        previous: AppListAdapter?,
    ): AppListAdapter {
        val textColor = LauncherHelper.getThemeTextColor(activity)
        val adapter = previous?.takeIf { it.activity === activity }?.also {
            it.apps = apps
            it.textColor = textColor
        } ?: AppListAdapter(activity, ArrayList(apps), textColor, onClick)
        val list = contentView.findViewById<RecyclerView>(com.fenvevia.qiangu.launcher.R.id.nav_recycler_view)
        if (list != null) {
            if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(activity)
            if (list.adapter !== adapter) list.adapter = adapter else adapter.notifyDataSetChanged()
        }
        return adapter
    }

    fun showPopup(
        activity: MainActivity,
        contentView: View,
        apps: List<ResolveInfo>,
        marker: Any?,
        onClick: AcAction,
        previous: AppListAdapter?,
    ): AppListAdapter = attachAdapter(activity, contentView, apps, marker, onClick, previous)

    // ---- desktop cards ----

    /** The desktop cards in their stored order; cards missing from the stored order follow. */
    fun loadCards(context: Context): List<DesktopCardType> {
        val stored = prefs(context).getString(CARD_ORDER_KEY, null)
            ?.split(',')
            ?.mapNotNull { key -> DesktopCardType.all.firstOrNull { it.key == key } }
            ?: emptyList()
        return (stored + DesktopCardType.all).distinct()
    }

    // ---- ADB and accessibility status ----

    fun isAdbConnecting(): Boolean =
        AdbStateNotifier.enabled.get() && AdbStateNotifier.authorized.get() &&
            !AdbStateNotifier.connected.get() && !AdbStateNotifier.paused.get()

    fun getAdbState(context: Context): AdbState = when {
        isAdbConnecting() -> AdbState.CONNECTING
        AdbStateNotifier.gateOpen.get() -> AdbState.ON
        else -> AdbState.OFF
    }

    fun connectionState(context: Context): AccessibilityState = when {
        LauncherNavBarAccessibilityService.instance != null -> AccessibilityState.ON
        NavBarBootCoordinator.isEnableInFlight() -> AccessibilityState.CONNECTING
        else -> AccessibilityState.OFF
    }

    /** Starts (or stops) a slow alpha pulse on a status icon. */
    fun setPulsing(view: View, pulsing: Boolean) {
        val running = view.getTag(TAG_PULSE) as? ValueAnimator
        if (!pulsing) {
            clearPulse(view)
            return
        }
        if (running != null && running.isRunning) return
        val animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f).apply {
            duration = 700L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
        view.setTag(TAG_PULSE, animator)
        animator.start()
    }

    fun clearPulse(view: View) {
        (view.getTag(TAG_PULSE) as? ValueAnimator)?.cancel()
        view.setTag(TAG_PULSE, null)
        view.alpha = 1f
    }

    private val TAG_PULSE = com.fenvevia.qiangu.launcher.R.id.status_pulse_animator

    // ---- index checks ----

    @JvmStatic
    fun checkElementIndex(index: Int, size: Int): Int {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index ($index) must be in [0, $size)")
        return index
    }

    @JvmStatic
    fun checkPositionIndexes(start: Int, end: Int, size: Int) {
        if (start < 0 || end < start || end > size) {
            throw IndexOutOfBoundsException("range [$start, $end) must be within [0, $size]")
        }
    }
}
