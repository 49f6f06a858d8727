package app.pip

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.dispatch.MathUtils
import app.launcher.ActivityLauncher
import app.launcher.ui.LayoutParamsFactory
import app.launcher.ui.MainActivityRunnable
import app.launcher.ui.PinnedItem
import app.launcher.ui.PinnedItemRegistry
import app.launcher.ui.TopHubTileRegistry
import app.launcher.ui.isStandalone
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.vehicle.VehiclePowertrainPrefs
import kotlin.math.roundToInt
import app.cards.DesktopCardType

object DockManager {

    /**
     * Each holder records a view moved into the dock with its original parent, a copy of its
     * layout params, its visibility and whether it is a card; insertion order follows collection
     * order, and restoreDock empties it after putting every view back.
     */
    val holders = ArrayList<DockItemHolder>()
    var dockLayout: PipRailLayout? = null
    var reorderController: DragReorderController? = null
    /**
     * The horizontal rows that layoutItems builds for grouped items; cleared whenever the rail
     * layout is rebuilt or dropped.
     */
    val rowLayouts = ArrayList<LinearLayout>()

    fun getVisibleViews(): ArrayList<View> {
        // Only held views that are both VISIBLE and attached to a window count, so detached or
        // hidden holders are left out even while still tracked.
        return holders.map { it.view }.filterTo(ArrayList()) { it.visibility == View.VISIBLE && it.isAttachedToWindow }
    }

    /** The dock holds moved cards or tiles (the PiP single window shows its rail). */
    fun isActive(): Boolean = holders.isNotEmpty()

    /** The desktop card names it "docked": [view] is held by the dock. */
    fun isDocked(view: View): Boolean = containsView(view)

    /**
     * Compares by identity, so a view counts as docked only if this exact instance was collected,
     * not another view with the same id.
     */
    fun containsView(view: View): Boolean {
        return holders.any { it.view === view }
    }

    fun hasTrackedViews(): Boolean = holders.isNotEmpty()

    /**
     * Animations are cancelled first so that a running animation cannot write a translation back
     * after the reset; the view passed as keep, such as one being dragged, keeps its offsets.
     */
    fun resetTranslationExcept(keep: View?) {
        for (entry in holders) {
            val view = entry.view
            if (view === keep) continue
            view.animate().cancel()
            view.translationX = 0f
            view.translationY = 0f
            view.translationZ = 0f
        }
    }

    /**
     * When not embedded, any current dock is restored first so views are back in their original
     * parents before being collected again. If nothing would be shown, the row is emptied and a
     * bare FrameLayout is returned.
     */
    fun createDock(cm: MainActivity, rowDock: ViewGroup, embedded: Boolean): FrameLayout {
        if (!embedded) {
            restoreDock(cm, false)
        }
        val hasItems = hasVisibleItems(cm)
        if (!hasItems) {
            rowDock.removeAllViews()
            return FrameLayout(cm)
        }
        return try {
            buildDockScroll(cm, rowDock)
        } catch (ex: Throwable) {
            // A failure part way through building may leave some views already moved into holders;
            // restoring with reinject puts them back and re-shows the panels before the row is
            // cleared.
            restoreDock(cm, true)
            rowDock.removeAllViews()
            FrameLayout(cm)
        }
    }

    /**
     * Does nothing until the activity reports ready. The dock counts as pinned exactly when the
     * tyre card is currently held, and the work card's inner row is re-measured to the dock width
     * only while it is docked.
     */
    fun refresh(cm: MainActivity) {
        if (!cm.isReady()) return
        cm.dashboard.dockRow.requestLayout()
        cm.invalidateLayout()
        cm.refreshPanels()
        val cardTyre = cm.dashboard.cardTyre
        if (containsView(cardTyre)) {
            cm.setDockPinned(true)
        } else {
            cm.setDockPinned(false)
        }
        val cardWork = cm.dashboard.cardWork
        if (containsView(cardWork)) {
            equalizeRowWidths(cardWork, cm)
        }
        // Posted rather than run directly, so it runs on a later turn of the main thread's message
        // queue.
        cm.dashboard.fifthCard.post(MainActivityRunnable(cm, 1))
    }

    /**
     * Order matters: the drag controller is dropped first, then views are re-parented, and only
     * then are the rail layout and rows forgotten. With an empty dock only the references are
     * cleared.
     */
    fun restoreDock(cm: MainActivity?, reinject: Boolean) {
        reorderController?.reset()
        reorderController = null

        if (holders.isEmpty()) {
            dockLayout = null
            rowLayouts.clear()
            return
        }

        // Falls back to the globally referenced main activity when the given one is null,
        // finishing or destroyed.
        val activity = if (cm != null && !cm.isFinishing && !cm.isDestroyed) {
            cm
        } else {
            LauncherHelper.mainActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        }

        // Without a usable, ready activity the held views are forgotten without being put back.
        if (activity == null || !activity.isReady()) {
            holders.clear()
            dockLayout = null
            rowLayouts.clear()
            return
        }

        // Checked before holders is cleared, since afterwards it would always be false; the strip
        // card coming back means the shortcut bar may need resizing.
        val hadStripDock = holders.any { it.view.id == R.id.bottomCardFour }
        // A copy is passed so that clearing holders on the next line does not affect the list
        // being restored.
        restoreViews(activity, holders.toList())
        holders.clear()

        dockLayout = null
        rowLayouts.clear()
        activity.setDockPinned(false)
        activity.dashboard.dockRow.requestLayout()
        activity.invalidateLayout()

        if (reinject) {
            activity.refreshPanels()
            activity.setPanelsVisible(true)
        }

        activity.dashboard.fifthCard.post(MainActivityRunnable(activity, 2))

        if (hadStripDock) {
            // Only an existing shortcut bar controller is used; none is created here when there
            // was none before.
            val controller = if (activity.shortcutBarController != null) activity.ensureShortcutBarController() else null
            controller?.resizeToContent()
        }
    }

    /**
     * Produces the same "d:" and "h:" keys that layoutItems matches against its order list. Cards
     * are checked before pinned items, so a view id found in both resolves to the card key; an
     * unknown id gives null.
     */
    fun keyForView(view: View): String? {
        for (card in DesktopCardType.all) {
            if (card.viewId == view.id) return "d:${card.key}"
        }
        for (item in PinnedItemRegistry.items) {
            if (item.viewId == view.id) return "h:${item.key}"
        }
        return null
    }

    /**
     * Applies the same visibility rules as collectCardViews and collectHubViews, so the two must
     * change together. It does not check that the views exist, so it can return true while
     * collection yields nothing, and createDock then builds an empty rail.
     */
    fun hasVisibleItems(context: Context): Boolean {
        var hasCard = false
        val loadedCards = ActivityLauncher.loadCards(context)
        val cards = loadedCards.filterNot { it == DesktopCardType.STATUS_STRIP }
        if (cards.isNotEmpty()) {
            hasCard = cards.any { card ->
                val key = "pip_rail_card_${card.key}"
                val prefs = LanguageManager.defaultInstance.getPrefs(context)
                // Without a stored preference only the HOME, MUSIC and TYRE cards are shown by
                // default; a stored value always wins.
                val visible = if (prefs.contains(key)) prefs.getBoolean(key, true) else
                    card == DesktopCardType.HOME ||
                    card == DesktopCardType.MUSIC ||
                    card == DesktopCardType.TYRE
                visible && !VehiclePowertrainPrefs.hidesDockCard(context, card)
            }
        }
        var hubVisible = false
        for (item in PinnedItemRegistry.items) {
            val key = "pip_rail_hub_${item.key}"
            val prefs = LanguageManager.defaultInstance.getPrefs(context)
            // Without a stored preference only the two named hub keys are shown by default.
            val visible = if (prefs.contains(key)) prefs.getBoolean(key, true) else
                item.key == "top_hub_tile_soc_visible" ||
                item.key == "top_hub_tile_journey_visible"
            // One visible hub item is enough, so the scan stops at the first.
            if (visible) {
                hubVisible = true
                break
            }
        }
        return hasCard || hubVisible
    }

    /**
     * Re-lays out the already held views in a new order without collecting or restyling them;
     * returns at once when no rail exists.
     */
    fun rebuildDock(cm: MainActivity, order: List<String>) {
        val layout = dockLayout ?: return

        val cardViews = ArrayList<Pair<DesktopCardType, View>>()
        val hubViews = ArrayList<Pair<PinnedItem, View>>()
        for (entry in holders) {
            val view = entry.view
            (view.parent as? ViewGroup)?.removeView(view)
            if (entry.isCard) {
                val card = DesktopCardType.all.firstOrNull { it.viewId == view.id }
                // A held view whose id matches no card or pinned item stays in holders but is left
                // out of the rebuilt layout.
                if (card != null) cardViews.add(card to view)
            } else {
                val item = PinnedItemRegistry.items.firstOrNull { it.viewId == view.id }
                if (item != null) hubViews.add(item to view)
            }
        }

        layout.removeAllViews()
        rowLayouts.clear()
        layoutItems(cm, layout, order, cardViews, hubViews)
    }

    /**
     * The desktop snapshot, ghost and desktop are released before any view is taken from it. The
     * same width is used for the scroll's child and for the scroll inside the row, so both follow
     * computeDockWidth.
     */
    fun buildDockScroll(cm: MainActivity, rowDock: ViewGroup): ScrollView {
        cm.desktopController?.let { it.clearSnapshot(); it.removeGhost() }
        cm.releaseDesktop()

        val scroll = ScrollView(cm).apply {
            isFillViewport = false
            isNestedScrollingEnabled = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipChildren = true
            clipToPadding = true
            contentDescription = cm.getString(R.string.action_close_rail)
        }

        val layout = PipRailLayout(cm, null, 0).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
            clipToPadding = false
            clipChildren = false
        }
        dockLayout = layout
        rowLayouts.clear()

        val cardViews = collectCardViews(cm)
        val hubViews = collectHubViews(cm)
        layoutItems(cm, layout, MotionInjector.defaultOrder(cm), cardViews, hubViews)

        // A new drag controller replaces the stored one; the old one was already reset by
        // restoreDock when createDock ran it.
        val reorderController = DragReorderController(cm, layout)
        layout.isClickable = true
        layout.clipChildren = false
        layout.clipToPadding = false
        layout.layoutTransition = null
        layout.reorderController = reorderController
        LauncherHelper.prepareView(layout)
        DockManager.reorderController = reorderController

        val width = computeDockWidth(cm)
        scroll.addView(layout, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))

        rowDock.removeAllViews()
        rowDock.addView(scroll, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT))
        // refresh runs after the rail is in place so pin state and the work card width see the new
        // holders.
        refresh(cm)
        return scroll
    }

    /**
     * Moves each visible desktop card into the dock and records how to put it back. Cards already
     * held, missing from the activity or without a parent are skipped, so a second call does not
     * duplicate holders.
     */
    fun collectCardViews(cm: MainActivity): ArrayList<Pair<DesktopCardType, View>> {
        val out = ArrayList<Pair<DesktopCardType, View>>()
        val cards = ActivityLauncher.loadCards(cm).filterNot { it == DesktopCardType.STATUS_STRIP }
        for (card in cards) {
            val key = "pip_rail_card_${card.key}"
            val prefs = LanguageManager.defaultInstance.getPrefs(cm)
            val visible = if (prefs.contains(key)) prefs.getBoolean(key, true) else
                card == DesktopCardType.HOME ||
                card == DesktopCardType.MUSIC ||
                card == DesktopCardType.TYRE
            if (!visible) continue
            if (VehiclePowertrainPrefs.hidesDockCard(cm, card)) continue
            val view = cm.findViewById<View>(card.viewId) ?: continue
            if (containsView(view)) continue
            val parent = view.parent as? ViewGroup ?: continue
            // The holder is added before the view leaves its parent so the original parent and a
            // copy of its params are kept for restoreViews.
            holders.add(DockItemHolder(view, parent, copyLayoutParams(view.layoutParams), view.visibility, true))
            parent.removeView(view)
            setGroupClipping(view, true)
            view.minimumWidth = 0
            val big = isFullWidthCard(card)
            if (big) {
                LauncherHelper.restoreTextSizes(view)
                val iconOuter = computeItemSize(cm)
                val iconBase = LanguageManager.getLocalizedResources(cm, true)
                    .getDimension(R.dimen.dock_tile_size).roundToInt().coerceAtLeast(1)
                val iconSource = LanguageManager.getLocalizedResources(cm, true)
                    .getDimension(R.dimen.wave_font_16).roundToInt().coerceAtLeast(1)
                // Scale the icon with the ratio of the dock cell to the regular tile size
                val iconTarget = (iconSource * iconOuter / iconBase).coerceAtLeast(1)
                setIconSize(view, iconTarget)
            } else {
                LauncherHelper.restoreTextSizes(view)
            }
            view.visibility = View.VISIBLE
            out.add(card to view)
        }
        return out
    }

    /**
     * Moves each visible pinned hub item into the dock. A view with no parent is recorded against
     * rowFields so it still has a place to return to; a view with no params gets wrap-content
     * params.
     */
    fun collectHubViews(cm: MainActivity): ArrayList<Pair<PinnedItem, View>> {
        val out = ArrayList<Pair<PinnedItem, View>>()
        for (item in PinnedItemRegistry.items) {
            val key = "pip_rail_hub_${item.key}"
            val prefs = LanguageManager.defaultInstance.getPrefs(cm)
            val visible = if (prefs.contains(key)) prefs.getBoolean(key, true) else
                item.key == "top_hub_tile_soc_visible" ||
                item.key == "top_hub_tile_journey_visible"
            if (!visible) continue
            val view = cm.findViewById<View>(item.viewId) ?: continue
            if (containsView(view)) continue
            val parent = view.parent as? ViewGroup
                ?: cm.findViewById<ViewGroup>(R.id.rowFields)
                ?: continue
            holders.add(DockItemHolder(view, parent, copyLayoutParams(view.layoutParams ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )), view.visibility, false))
            (view.parent as? ViewGroup)?.removeView(view)
            view.minimumWidth = 0
            view.minimumHeight = 0
            // Bar-style items keep their look apart from text sizes; compact items are restyled as
            // square dock tiles.
            if (item.fullWidth) {
                LauncherHelper.restoreTextSizes(view)
            } else {
                val targetWidth = computeItemSize(cm)
                val baseWidth = LauncherHelper.getDimenPixelSize(cm, R.dimen.dash_rail_width).coerceAtLeast(1)
                // The scale is the dock cell over the rail width, clamped to 0.72–1.0; for example
                // a 100 px cell against a 160 px rail gives 0.625, raised to 0.72.
                val scale = MathUtils.clamp(targetWidth.toFloat() / baseWidth.toFloat(), 0.72f, 1.0f)
                (view as? LinearLayout)?.gravity = Gravity.CENTER_HORIZONTAL
                val padH = LauncherHelper.getDimenPixelSize(cm, R.dimen.chrome_inner_15)
                val padV = (LauncherHelper.getDimenPixelSize(cm, R.dimen.chrome_inner_5) * scale).roundToInt()
                    .coerceAtLeast(LauncherHelper.scaleDp(cm, 2f).roundToInt())
                view.setPadding(padH, padV, padH, padV)
                val ringSize = (LauncherHelper.getDimenPixelSize(cm, R.dimen.wave_font_16) * scale).roundToInt()
                    .coerceAtLeast(LauncherHelper.scaleDp(cm, 16f).roundToInt())
                val labelTopMargin = (LauncherHelper.getDimenPixelSize(cm, R.dimen.dash_status_text_size_sp) * scale).roundToInt().coerceAtLeast(1)
                val statusTopMargin = (LauncherHelper.getDimenPixelSize(cm, R.dimen.dash_status_corner_radius) * scale).roundToInt().coerceAtLeast(1)
                applyTextMargins(view, ringSize, labelTopMargin, statusTopMargin)
                LayoutParamsFactory.applyTileStyle(cm, view, scale)
                view.background = LayoutParamsFactory.tileBackground(cm, false)
                LayoutParamsFactory.applyTilePadding(cm, view)
            }
            view.visibility = View.VISIBLE
            out.add(item to view)
        }
        return out
    }

    /**
     * Builds rows in two steps: first a de-duplicated ordering of the entries, then rows from that
     * ordering.
     */
    fun layoutItems(
        cm: MainActivity,
        layout: PipRailLayout,
        order: List<String>,
        cardViews: ArrayList<Pair<DesktopCardType, View>>,
        hubViews: ArrayList<Pair<PinnedItem, View>>
    ) {
        val cardsByKey = cardViews.associateBy { pair -> "d:${pair.first.key}" }
        val hubsByKey = hubViews.associateBy { pair -> "h:${pair.first.key}" }
        val ordered = ArrayList<DockEntry>()
        val seen = HashSet<String>()
        // Keys are taken in the given order, duplicates and keys with no collected view are
        // skipped. For example order ["h:x", "d:a", "d:a"] with cards a and b gives x, a, then b
        // appended below.
        for (key in order) {
            if (!seen.add(key)) continue
            val entry = cardsByKey[key]?.let { DockItem(it.first, it.second) }
                ?: hubsByKey[key]?.let { HubItem(it.first, it.second) }
            entry?.let(ordered::add)
        }
        // Entries missing from the order are appended, cards before hub items, each in collection
        // order; the "d:" and "h:" prefixes keep the two maps' keys apart.
        for (key in cardsByKey.keys + hubsByKey.keys) {
            if (key !in seen) {
                cardsByKey[key]?.let { val c = DockItem(it.first, it.second); ordered.add(c) }
                    ?: hubsByKey[key]?.let { val h = HubItem(it.first, it.second); ordered.add(h) }
            }
        }

        // Full-width hub tiles and regular cards take a row each; compact items share a row, up to three
        var needsSpacing = false
        var i = 0
        while (i < ordered.size) {
            val first = ordered[i]
            // A bar-style hub item fills its own full-width row.
            if (first is HubItem && first.tile.fullWidth) {
                val row = first.view
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.START
                    topMargin = if (needsSpacing) getSpacing(cm) else 0
                }
                layout.addView(row, lp)
                needsSpacing = true
                i++
                continue
            }

            // A card outside isFullWidthCard takes its own full-width row at the card height
            // chosen by createRowParams.
            if (first is DockItem && !isFullWidthCard(first.card)) {
                layout.addView(first.view, createRowParams(cm, first.card, needsSpacing))
                needsSpacing = true
                i++
                continue
            }

            // Everything else is a compact square item: a hub item that is not bar-style, or a
            // card that isFullWidthCard reports. Up to three consecutive ones share a row.
            val groupCap = 3
            val group = ArrayList<View>().apply { add(first.view) }
            i++
            while (group.size < groupCap && i < ordered.size) {
                val next = ordered[i]
                // True when the next entry is compact; the first non-compact entry ends the group,
                // so four compact items in a row give one row of three and one of one.
                val fw = when (next) {
                    is HubItem -> !next.tile.fullWidth
                    is DockItem -> isFullWidthCard(next.card)
                }
                if (!fw) break
                group.add(next.view)
                i++
            }

            val rowContainer = LinearLayout(cm).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                clipToPadding = false
                clipChildren = false
            }
            group.forEachIndexed { j, v ->
                v.minimumWidth = 0
                v.minimumHeight = 0
                // Each square is sized so that three items and two gaps fill the dock width; a row
                // of fewer items leaves the rest empty at the end.
                val itemSize = computeItemSize(cm)
                val lp = LinearLayout.LayoutParams(itemSize, itemSize).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    marginStart = if (j > 0) getSpacing(cm) else 0
                }
                rowContainer.addView(v, lp)
            }
            rowLayouts.add(rowContainer)
            layout.addView(rowContainer, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START
                topMargin = if (needsSpacing) getSpacing(cm) else 0
            })
            needsSpacing = true
        }
    }

    /**
     * Only the strip card gets its cells resized; any other docked view just has text sizes
     * restored.
     */
    fun equalizeRowWidths(bar: View, cm: MainActivity) {
        if (!containsView(bar)) return
        LauncherHelper.restoreTextSizes(bar)
        if (bar.id != R.id.bottomCardFour) return

        val rowLayout = bar.findViewById<LinearLayout>(R.id.rowLayout) ?: return
        val cellCount = rowLayout.childCount
        if (cellCount <= 0) return

        val barPadParent = bar.findViewById<View>(R.id.dash_btn)?.parent as? View
        val paddingTotal = barPadParent?.let { it.paddingStart + it.paddingEnd }
            ?: (cm.resources.getDimensionPixelSize(R.dimen.chrome_inner_12) * 2)
        // The width left after the bar's padding is split evenly, at least 1 px per cell; for
        // example 320 px minus 24 px of padding over 4 cells gives 74 px each.
        val target = (computeDockWidth(cm) - paddingTotal).coerceAtLeast(cellCount) / cellCount

        for (i in 0 until cellCount) {
            val cell = rowLayout.getChildAt(i)
            val lp = cell.layoutParams ?: continue
            if (lp.width != target) {
                lp.width = target
                cell.layoutParams = lp
            }
            val cellView = cell as? LinearLayout ?: continue
            for (j in 0 until cellView.childCount) {
                val child = cellView.getChildAt(j)
                if (child !is TextView) continue
                val clp = child.layoutParams ?: continue
                val w = clp.width
                // Square TextViews with a positive width are left as they are; any other TextView
                // takes the cell width.
                if (w <= 0 || w != clp.height) {
                    if (w != target) {
                        clp.width = target
                        child.layoutParams = clp
                    }
                }
            }
        }
    }

    /**
     * The dock is three tiles and two gaps wide, capped at a share of the longer screen side. For
     * example tiles of 100 px and gaps of 10 px give 320 px; on a 1920×1080 screen the shorter
     * side is 1080, so the cap is 0.26 × 1920 = 499 px and the dock is 320 px.
     */
    fun computeDockWidth(cm: MainActivity): Int {
        val itemSize = LanguageManager.getLocalizedResources(cm, true)
            .getDimension(R.dimen.dock_tile_size).roundToInt().coerceAtLeast(1)
        val spacing = getSpacing(cm)
        val base = (itemSize * 3) + spacing * 2
        val metrics = LauncherSystemBars.getRealScreenSize(cm)
        val width = maxOf(metrics.first, metrics.second)
        val height = minOf(metrics.first, metrics.second)
        val current = LauncherSystemBars.getRealScreenSize(cm)
        val min = minOf(current.first, current.second)
        val multiplier = when {
            min < 900 -> 0.24f
            height < 1100 -> 0.26f
            else -> 0.32f
        }
        val maxWidth = (width * multiplier).toInt().coerceAtLeast(1)
        return minOf(base, maxWidth).coerceAtLeast(1)
    }

    /**
     * A new params object is made so later changes to the view's live params do not alter the
     * saved one; types other than the two handled keep only width and height.
     */
    fun copyLayoutParams(params: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return when (params) {
            is LinearLayout.LayoutParams -> LinearLayout.LayoutParams(params)
            is GridLayout.LayoutParams -> GridLayout.LayoutParams(params)
            else -> ViewGroup.LayoutParams(params.width, params.height)
        }
    }

    /**
     * Undoes the dock styling on each view and re-adds it to where it came from. Any failure while
     * re-adding is swallowed, which can leave that view detached.
     */
    fun restoreViews(cm: MainActivity, list: List<DockItemHolder>) {
        if (list.isEmpty()) return
        // The dock row is only used as a fallback parent when the activity is ready.
        val bottomBar = if (cm.isReady()) cm.dashboard.dockRow else null

        for (entry in list) {
            val v = entry.view
            v.animate().cancel()
            v.translationX = 0f
            v.translationY = 0f
            v.translationZ = 0f
            (v.parent as? ViewGroup)?.removeView(v)
            setGroupClipping(v, false)

            val largeMinText = when (v.id) {
                R.id.rowDock -> LanguageManager.getLocalizedResources(cm, true)
                    .getDimension(R.dimen.dock_row_min_width).roundToInt().coerceAtLeast(1)
                R.id.bottomCardTwo -> LanguageManager.getLocalizedResources(cm, true)
                    .getDimension(R.dimen.dock_card_min_width).roundToInt().coerceAtLeast(1)
                else -> 0
            }
            // Views other than the two named ids get their minimum width reset to zero.
            v.minimumWidth = largeMinText

            val type = DesktopCardType.all.firstOrNull { it.viewId == v.id }
            if (type != null && isFullWidthCard(type)) {
                v.setPadding(0, 0, 0, 0)
                val origIconSize = LanguageManager.getLocalizedResources(cm, true)
                    .getDimension(R.dimen.dash_card_icon_size).roundToInt().coerceAtLeast(1)
                setIconSize(v, origIconSize)
                adjustTopMargins(v, cm)
            }

            // A hub tile takes back the padding, gravity, background and child sizes it had.
            if (!entry.isCard) entry.restoreLook()

            restoreSize(v)
            LauncherHelper.restoreTextSizes(v)
            v.visibility = entry.visibility

            // Re-attach to the original parent, falling back to the dock row for cards; failures are ignored
            runCatching {
                // A card goes to the dock row when it came from there or when its original parent
                // is no longer attached; otherwise it returns to its attached original parent. A
                // hub item whose original parent is detached is not re-added.
                if (entry.isCard && bottomBar != null && (entry.group === bottomBar || !entry.group.isAttachedToWindow)) {
                    bottomBar.addView(v, entry.params)
                } else if (entry.group.isAttachedToWindow) {
                    entry.group.addView(v, entry.params)
                } else if (entry.isCard) {
                    bottomBar?.addView(v, entry.params)
                }
            }
        }
    }

    /**
     * The saved size tag holds width then height; it is cleared after use so a second call does
     * nothing, and child views are restored recursively.
     */
    fun restoreSize(v: View) {
        (v.getTag(R.id.tag_dock_saved_size) as? IntArray)?.let { saved ->
            v.layoutParams?.let { lp ->
                lp.width = saved[0]
                lp.height = saved[1]
                v.layoutParams = lp
            }
            v.setTag(R.id.tag_dock_saved_size, null)
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) restoreSize(v.getChildAt(i))
        }
    }

    /**
     * Clipping is only switched for the view with the rowDock id; other views are left unchanged.
     */
    fun setGroupClipping(v: View, on: Boolean) {
        val group = v as? ViewGroup ?: return
        if (group.id != R.id.rowDock) return
        group.clipChildren = on
        group.clipToPadding = on
        group.clipToOutline = on
    }

    /**
     * Walks the whole tree and gives the three named child ids a 6 dp top margin; other ids and
     * views without margin params are untouched.
     */
    fun adjustTopMargins(v: View, cm: MainActivity) {
        val topPx = when (v.id) {
            R.id.dash_btn_text, R.id.dash_btn_status_text, R.id.wave_button -> 6f
            else -> -1f
        }
        if (topPx >= 0f) {
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { mp ->
                mp.topMargin = LauncherHelper.scaleDp(cm, topPx).roundToInt()
                v.layoutParams = mp
            }
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) adjustTopMargins(v.getChildAt(i), cm)
        }
    }

    /**
     * Resizes every ImageView in the tree to a square of the given size; an ImageView without
     * layout params is skipped.
     */
    fun setIconSize(v: View, size: Int) {
        if (v is ImageView) {
            val lp = v.layoutParams ?: return
            lp.width = size
            lp.height = size
            v.layoutParams = lp
        } else if (v is ViewGroup) {
            for (i in 0 until v.childCount) setIconSize(v.getChildAt(i), size)
        }
    }

    fun applyTextMargins(v: View, iconSize: Int, textTop: Int, statusTop: Int) {
        if (v is ImageView) {
            val lp = v.layoutParams ?: return
            lp.width = iconSize
            lp.height = iconSize
            v.layoutParams = lp
        } else if (v is TextView) {
            val idName = runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() ?: ""
            val lp = (v.layoutParams as? ViewGroup.MarginLayoutParams) ?: return
            // A TextView whose resource entry name contains "Status" gets the status margin; any
            // other, including one with no resolvable name, gets the label margin.
            val target = if ((idName.contains("Status") || idName.contains("Title")) && idName.contains("Status")) {
                statusTop
            } else {
                textTop
            }
            lp.topMargin = target
            v.layoutParams = lp
        } else if (v is ViewGroup) {
            for (i in 0 until v.childCount) applyTextMargins(v.getChildAt(i), iconSize, textTop, statusTop)
        }
    }

    /**
     * Three equal cells fit the dock width minus two gaps; with a 320 px dock and 10 px gaps each
     * cell is 100 px.
     */
    fun computeItemSize(cm: MainActivity): Int {
        val spacing = getSpacing(cm)
        val total = computeDockWidth(cm) - spacing * 2
        val size = total.coerceAtLeast(3) / 3
        return size.coerceAtLeast(1)
    }

    fun createRowParams(cm: MainActivity, card: DesktopCardType, needsSpacing: Boolean): LinearLayout.LayoutParams {
        // This depends on the enum's declaration order: cards at ordinals 4, 5 and 9 use the top
        // card height and all others the button height, so reordering DesktopCardType changes
        // which cards get which.
        val heightRes = when (card.ordinal) {
            4, 5, 9 -> R.dimen.dash_card_top_height
            else -> R.dimen.dash_card_btn_height
        }
        val height = LanguageManager.getLocalizedResources(cm, true)
            .getDimension(heightRes).roundToInt().coerceAtLeast(1)
        return LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            height
        ).apply {
            gravity = Gravity.START
            // The first row has no top margin; later rows use a separate dimension from the
            // grouped rows' spacing.
            topMargin = if (needsSpacing) LanguageManager.getLocalizedResources(cm, true)
                .getDimension(R.dimen.dash_status_icon_margin_dp).roundToInt().coerceAtLeast(1) else 0
            marginStart = 0
            marginEnd = 0
        }
    }

    fun isFullWidthCard(card: DesktopCardType): Boolean {
        return card == DesktopCardType.SETTING ||
            card == DesktopCardType.APPS ||
            card == DesktopCardType.OEM_DESKTOP
    }

    /**
     * Read from localized resources each call and kept at least 1 px, so width and cell
     * calculations never divide around a zero gap.
     */
    fun getSpacing(cm: MainActivity): Int =
        LanguageManager.getLocalizedResources(cm, true)
            .getDimension(R.dimen.dash_card_spacing).roundToInt().coerceAtLeast(1)
}

/** A pinned hub item takes a whole row when its top-hub tile is a bar (SOC, journey). */
private val PinnedItem.fullWidth: Boolean
    get() = TopHubTileRegistry.tiles.any { it.key == key && it.isStandalone }
