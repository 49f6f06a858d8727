/*
 * Keeps the launcher desktop's colors and layout in step with the theme, the preferences and the
 * screen geometry. applyAppearance recolors cards, texts, icons, the shortcut bar, the lyric
 * overlay, panels and the wallpaper. layoutDesktop sets card visibility, dock spacing, layout
 * params and row alignment, then calls layoutBottomDock. Other controllers are reached through
 * provider lambdas at the point of use, and nearly every entry point returns early when the
 * activity has no binding. Uptime stamps throttle repeated passes: restoreAppearance runs at most
 * once per 2.5 s and forces applyAppearance, and restoreAppearanceLight falls back to a full
 * restore until one has happened.
 */
package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.main.dock.DesktopDockCardsScrollView
import com.fenvevia.qiangu.launcher.main.dock.DesktopDockReorderRowLayout
import com.fenvevia.qiangu.launcher.vehicle.VehiclePowertrainPrefs

import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.boot.SystemBarPolicy
import app.boot.AccessibilityEnabler
import app.boot.CoverUtils
import app.boot.NavBarActionTask
import app.boot.NavBarBackground
import app.boot.LanguageManager
import app.boot.PrefsHelper
import app.statusbar.StatusBarCover
import app.pip.DockManager
import app.settings.PanelController
import app.launcher.task.DockActionTask
import app.lyrics.LyricWindowController
import app.events.RefreshEvent
import app.launcher.nav.DeviceFeatureFlags
import app.dock.DockCardDragController
import app.cards.DesktopCardType
import app.dock.DockAlignment
import app.cards.DesktopCardVisibility
import app.insets.DesktopChangeListener

import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Each provider lambda is called where its controller is needed rather than once here, so every
 * pass works with whatever controller the lambda returns at that moment.
 */
class DesktopAppearanceController(
    host: MainActivity,
    val homeStateProvider: () -> HomeState,
    val shortcutBarProvider: () -> ShortcutBarController,
    val wallpaperProvider: () -> DynamicWallpaperController,
    val clockProvider: () -> DesktopClock,
    val dockCardsProvider: () -> DockCardsController
) {
    val activity: MainActivity = host
    /**
     * Used by ensureSystemUiListener, which sets its listening flag and installs its decor view
     * visibility listener.
     */
    val systemUiHelper = SystemUiVisibilityHelper(host, 1)
    /**
     * Set by the first ensureSystemUiListener call; after that, only calls with force = true run
     * the setup again.
     */
    var systemUiReady = false
    /**
     * Guards attachDesktopListeners so the insets listener on the root layout is registered only
     * once.
     */
    var layoutListenerAdded = false
    /**
     * Set only after the content view was found and its layout listener added; while it stays
     * false, the next attachDesktopListeners call tries again.
     */
    var contentLayoutListenerAdded = false
    /**
     * Created by the first attachDesktopListeners call whose card row is a
     * DesktopDockReorderRowLayout; it stays null otherwise, and every use goes through a safe
     * call.
     */
    var dockReorderController: DockCardDragController? = null

    /**
     * Uptime stamps for the two restore throttles; 0 means the restore has never run, and the
     * checks require a value above 0, so the first call always passes.
     */
    var lastRestoreUptime = 0L
    var lastLightRestoreUptime = 0L

    /**
     * Becomes true after the first full restore; until then restoreAppearanceLight hands every
     * call to restoreAppearance.
     */
    var fullRestoreDone = false
    /**
     * Shared by applyAppearance and restoreAppearance; an unforced applyAppearance within 160 ms
     * of the last stamp is skipped.
     */
    var lastApplyUptime = 0L

    // Configuration values captured on each appearance pass.
    var lastOrientation = Configuration.ORIENTATION_UNDEFINED
    var lastScreenWidthDp = -1
    var lastScreenHeightDp = -1
    var dirty = false
    /**
     * The delayed task posted by a decor pass; every applyAppearance call removes a pending one
     * before doing anything else with it, so at most one is queued.
     */
    var pendingDecorRunnable: LauncherActionRunnable? = null
    /**
     * Int.MIN_VALUE means no margin has been computed yet; attachDesktopListeners uses that to
     * call updateBottomDockMargin only the first time.
     */
    var bottomDockMarginTarget = Int.MIN_VALUE
    var cachedDockState = Int.MIN_VALUE

    /**
     * force skips the 160 ms throttle, and refreshWallpaper turns on the wallpaper check. decor
     * replaces the immediate nav bar service and status bar cover refresh with a runnable posted
     * 200 ms later on the decor view.
     */
    fun applyAppearance(
        force: Boolean = false,
        refreshWallpaper: Boolean = true,
        decor: Boolean = false
    ) {
        if (!activity.isUiAlive() || !activity.hasBinding()) return
        // The configuration is captured even when the throttle below drops the pass.
        captureConfiguration()
        val now = SystemClock.uptimeMillis()
        // Example: a call at uptime 1000 ms after a pass at 900 ms is dropped (100 < 160), and one
        // at 1200 ms runs. A stamp of 0 means no earlier pass, so the first call always runs.
        if (!force && lastApplyUptime > 0L && now - lastApplyUptime < 160L) {
            return
        }
        lastApplyUptime = now

        // Theme colors are refreshed before the card, primary and secondary colors below are read
        // from them.
        LauncherHelper.updateThemeColors(activity)
        val cardColor = LauncherHelper.cardBackgroundColor(activity)
        val accentColor = LauncherHelper.primaryTextColor(activity)
        val summaryTextColor = LauncherHelper.secondaryTextColor(activity)

        // Runs before the card styles; it also looks at each card's visibility to pick between the
        // given color and its opaque variant.
        applyCardBackgroundAlpha(cardColor)

        val allCards = listOf(
            activity.binding().cardHome,
            activity.binding().cardKugouMusicTest,
            activity.binding().cardWork,
            activity.binding().cardTyre,
            activity.binding().cardWeather,
            activity.binding().cardEngine,
            activity.binding().cardJourney,
            activity.binding().cardSetting,
            activity.binding().cardApps,
            activity.binding().cardOemDesktop
        )
        // Each desktop card gets the shared card style; the status strip is not in this list,
        // although applyCardBackgroundAlpha colors it.
        allCards.forEach { AnimationInterpolators.applyCardStyle(it) }

        // Titles and icons take the primary text color and summaries the secondary one; textSeven
        // and textThree are the exceptions in the summary group and take the primary color.
        activity.binding().textNine.setTextColor(accentColor)
        activity.binding().iconFourteen.imageTintList = ColorStateList.valueOf(accentColor)
        activity.binding().clockLabel.setTextColor(accentColor)
        activity.binding().iconOne.imageTintList = ColorStateList.valueOf(accentColor)
        activity.binding().textEight.setTextColor(accentColor)
        activity.binding().iconThirteen.imageTintList = ColorStateList.valueOf(accentColor)
        activity.binding().textTen.setTextColor(accentColor)
        activity.binding().textTwelve.setTextColor(accentColor)
        activity.binding().textFourteen.setTextColor(accentColor)
        activity.binding().textSixteen.setTextColor(accentColor)

        activity.binding().textEleven.setTextColor(summaryTextColor)
        activity.binding().textThirteen.setTextColor(summaryTextColor)
        activity.binding().textFifteen.setTextColor(summaryTextColor)
        activity.binding().textSeventeen.setTextColor(summaryTextColor)
        activity.binding().textSeven.setTextColor(accentColor)
        activity.binding().textFour.setTextColor(summaryTextColor)
        activity.binding().textFive.setTextColor(summaryTextColor)
        activity.binding().textSix.setTextColor(summaryTextColor)
        activity.binding().textThree.setTextColor(accentColor)
        activity.binding().textOne.setTextColor(summaryTextColor)
        activity.binding().iconNine.imageTintList = ColorStateList.valueOf(summaryTextColor)

        // One ColorStateList instance is shared by the three nav buttons.
        val navStateColor = ColorStateList.valueOf(accentColor)
        activity.binding().buttonThree.imageTintList = navStateColor
        activity.binding().buttonTwo.imageTintList = navStateColor
        activity.binding().buttonOne.imageTintList = navStateColor

        // Sync the lyric overlay theme with the desktop appearance.
        if (activity.lyricWindow != null) {
            // The theme is applied only while the lyric controller's own host activity is alive
            // and bound; isLyricWindowEnabled supplies the argument.
            val lyricController = activity.lyricController()
            val lyricHost = lyricController.activity
            if (lyricHost.isUiAlive() && lyricHost.hasBinding()) {
                lyricController.applyTheme(
                    LyricWindowController.isLyricWindowEnabled(lyricHost)
                )
            }
        }

        // The summary card gets a transparent background, and the card row may draw outside its
        // outline.
        activity.binding().summaryCard.setCardBackgroundColor(Color.TRANSPARENT)
        activity.binding().cardRow.clipToOutline = false

        val shortcutBar = shortcutBarProvider() as ShortcutBarController
        // The shortcut bar text uses the primary color resolved from the bar's own activity.
        val shortcutTextColor = LauncherHelper.primaryTextColor(shortcutBar.activity)
        val container: ViewGroup = shortcutBar.activity.binding().shortcutContainer
        // Walks two levels only. Direct TextView children are recolored; LinearLayout children
        // have their ImageView backgrounds cleared and their TextViews recolored. Deeper nesting
        // is not visited.
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            if (child is TextView) {
                child.setTextColor(shortcutTextColor)
            } else if (child is LinearLayout) {
                for (inner in 0 until child.childCount) {
                    val item = child.getChildAt(inner)
                    if (item is ImageView) {
                        item.background = null
                    } else if (item is TextView) {
                        // The selected shortcut keeps its highlight style.
                        if (item.tag === shortcutBar.placeholderTag) {
                            // The tag test uses identity, so only the bar's own placeholderTag
                            // object matches; that item gets fixed color and background resources
                            // instead of the theme color.
                            item.setTextColor(shortcutBar.activity.getColor(2131099748))
                            item.setBackgroundResource(2131230876)
                        } else {
                            item.setTextColor(shortcutTextColor)
                        }
                    }
                }
            }
        }

        (homeStateProvider() as HomeState).refreshAppearance()
        // The weather card is refreshed only while its host activity still has a binding.
        val weatherController = (homeStateProvider() as HomeState).weatherCard
        if ((weatherController.host as MainActivity).hasBinding()) {
            weatherController.applyAppearance()
        }

        if (activity.hasBinding()) {
            // Dock card colors are refreshed through the static helper on DockCardsController,
            // given the current controller from the provider.
            DockCardsController.refreshColors(dockCardsProvider() as DockCardsController)
        }

        // A blank or missing path restores the default wallpaper. A video with dynamic support
        // reloads only when playback is not running. A path that is not a regular file reloads. An
        // image file is loaded on the IO executor only when the image view has no drawable.
        if (refreshWallpaper) {
            val wallpaper = wallpaperProvider() as DynamicWallpaperController
            val wallpaperHost = wallpaper.activity
            if (wallpaperHost.isUiAlive()) {
                // A blank string is treated the same as a missing preference.
                val path = wallpaperHost.prefs().getString("wallpaper_path", null)
                    ?.takeIf { !it.isBlank() }
                if (path == null) {
                    wallpaper.applyDefaultWallpaper(false)
                } else if (WallpaperFiles.isVideoFile(File(path)) && wallpaper.supportsDynamic()) {
                    val player = wallpaper.player
                    // Nothing happens while the player plays on an active wallpaper. A paused
                    // player on an active wallpaper reloads after 800 ms; any other state reloads
                    // at once with true.
                    if (!player.isPlaying() || !wallpaper.isActive()) {
                        if (player.isPaused() && wallpaper.isActive()) {
                            wallpaper.reloadWallpaper(delayMs = 800L)
                        } else {
                            wallpaper.reloadWallpaper(true)
                        }
                    }
                } else if (!File(path).isFile) {
                    // Reached by non-video paths, or video paths without dynamic support, whose
                    // file is missing or is not a regular file such as a directory.
                    wallpaper.reloadWallpaper()
                } else {
                    val imageView = wallpaper.imageView
                    // The decode runs off the main thread on the activity's ioExecutor; an image
                    // that is already shown is not loaded again.
                    if (imageView == null || imageView.drawable == null) {
                        wallpaper.activity.ioExecutor.execute(WallpaperLoadTask(wallpaper, path, 0))
                    }
                }
            }
        }

        if (activity.hasBinding()) {
            val mediaPanel = activity.mediaPanel
            // The media panel is refreshed only while its own activity has a binding; the quick
            // and status panels are refreshed only when they exist.
            if (mediaPanel != null && mediaPanel.activity.hasBinding()) {
                mediaPanel.refresh(RefreshEvent.APPEARANCE)
            }
        }
        if (activity.hasBinding()) {
            activity.quickPanel?.refresh()
        }
        if (activity.hasBinding()) {
            activity.statusPanel?.refresh()
        }

        if (decor) {
            val rootView = activity.window.decorView
            // Any earlier pending runnable is removed before a new one is posted, so rapid decor
            // calls collapse into a single run 200 ms after the last one.
            pendingDecorRunnable?.let {
                pendingDecorRunnable = null
                activity.window.decorView.removeCallbacks(it)
            }
            pendingDecorRunnable = LauncherActionRunnable(this, 3).also {
                rootView.postDelayed(it, 200)
            }
        } else {
            // Without decor, a delayed runnable left by an earlier decor call is cancelled, so it
            // can't run after this immediate refresh.
            pendingDecorRunnable?.let {
                pendingDecorRunnable = null
                activity.window.decorView.removeCallbacks(it)
            }
            LauncherHelper.refreshNavBarService()
            StatusBarCover.refresh(activity)
        }
    }

    /**
     * Clears the clock's cache and rewrites the date, then either keeps a slid-aside clock or
     * resets it, refreshes the layout, makes sure the time receiver is registered and refreshes
     * the status bar cover.
     */
    fun refreshClock() {
        val clock = clockProvider() as DesktopClock
        clock.resetCache()
        clock.updateDateText()
        val clockHost = clock.host
        // When the clock is slid aside and desktop_clock_align_right is false (it defaults to
        // true), a layout shift with false is scheduled; in every other case the slide flag is
        // cleared and the clock views are reset.
        if (clock.slidAside && !clockHost.prefs().getBoolean("desktop_clock_align_right", true)) {
            clock.scheduleLayoutShift(false)
        } else {
            clock.slidAside = false
            clock.resetClockViews(false)
        }
        clock.refreshLayout()
        // Registration happens only when the receiver flag is still false, so repeated calls don't
        // add more receivers.
        if (!clock.receiverRegistered) {
            clock.registerTimeReceiver()
        }
        StatusBarCover.refresh(clockHost)
    }

    /**
     * Sets which cards show, rebuilds dock spacing when the dock is active, writes each card's
     * params, aligns the card row, places the top hub row and the bottom dock, and reapplies card
     * colors. Visibility is settled first because the spacing, margins and colors that follow all
     * read it.
     */
    fun layoutDesktop() {
        if (!activity.hasBinding()) return

        val actPx = activity
        // The metrics line is logged once per process through a static flag on LauncherHelper; a
        // short side under 900 counts as compact here and in layoutBottomDock.
        if (!LauncherHelper.screenAdaptLogged) {
            LauncherHelper.screenAdaptLogged = true
            val m = LauncherSystemBars.screenSize(actPx)
            val shortSide = min(m.first, m.second)
            Log.i("ScreenAdapt", "desktopMetrics scale=1.0 compact=${shortSide < 900}")
        }

        // Four dimensions read once and reused as gaps and sizes in the card params below.
        val sidePadding = LauncherHelper.dimenPx(activity, 2131165361)
        val cardGap = LauncherHelper.dimenPx(activity, 2131165362)
        val compactGap = LauncherHelper.dimenPx(activity, 2131165359)
        val cardRadius = LauncherHelper.dimenPx(activity, 2131165422)

        // Cards placed in the dock are skipped by applyCardVisibility, so their visibility is
        // handled by the dock pass below instead.
        applyCardVisibility(DesktopCardType.HOME, activity.binding().cardHome)
        applyCardVisibility(DesktopCardType.STATUS_STRIP, activity.binding().cardNavStatusStrip)
        applyCardVisibility(DesktopCardType.MUSIC, activity.binding().cardKugouMusicTest)
        applyCardVisibility(DesktopCardType.TYRE, activity.binding().cardTyre)
        applyCardVisibility(DesktopCardType.WORK, activity.binding().cardWork)
        applyCardVisibility(DesktopCardType.SETTING, activity.binding().cardSetting)
        applyCardVisibility(DesktopCardType.APPS, activity.binding().cardApps)
        applyCardVisibility(DesktopCardType.WEATHER, activity.binding().cardWeather)
        applyCardVisibility(DesktopCardType.ENGINE, activity.binding().cardEngine)
        applyCardVisibility(DesktopCardType.JOURNEY, activity.binding().cardJourney)
        applyCardVisibility(DesktopCardType.OEM_DESKTOP, activity.binding().cardOemDesktop)

        (homeStateProvider() as HomeState).weatherCard.relayout()

        (dockCardsProvider() as DockCardsController).rebuild()

        // While the dock is active, restore the visibility and spacing of its cards and tiles.
        if (DockManager.isActive()) {
            val a = activity
            val layout = DockManager.dockLayout
            // self is the dock layout; an empty holder list ends the dock pass at once.
            layout?.let { self ->
                val holders = DockManager.holders
                if (holders.isEmpty()) return@let
                for (holder in holders) {
                    val v = holder.view
                    if (holder.isCard) {
                        // A card holder is matched to its card type by view id; a holder without a
                        // matching type keeps its current visibility.
                        val dt = DesktopCardType.all
                            .firstOrNull { it.viewId == v.id }
                        if (dt != null) {
                            val key = "pip_rail_card_${dt.key}"
                            val prefs = LanguageManager.preferences(a)
                            // An explicit pip_rail_card_ preference wins; without one, only HOME,
                            // MUSIC and TYRE default to shown. Example: no preference for WEATHER
                            // gives on = false, so that view becomes GONE. A card that is on is
                            // still hidden when VehiclePowertrainPrefs.hidesDockCard returns true
                            // for it.
                            val on = if (prefs.contains(key)) prefs.getBoolean(key, true)
                                else dt == DesktopCardType.HOME || dt == DesktopCardType.MUSIC || dt == DesktopCardType.TYRE
                            v.visibility = if (on && !VehiclePowertrainPrefs.hidesDockCard(a, dt)) View.VISIBLE else View.GONE
                        }
                    } else {
                        val tile = TopHubTileRegistry.tiles.firstOrNull { it.viewId == v.id }
                        if (tile != null) {
                            val pref = tile.prefKey
                            val key = "pip_rail_hub_$pref"
                            val prefs = LanguageManager.preferences(a)
                            // Without a pip_rail_hub_ preference, a tile is shown only for the two
                            // listed pref keys; every other tile defaults to hidden.
                            val on = if (prefs.contains(key)) prefs.getBoolean(key, true)
                                else pref == "top_hub_tile_soc_visible" || pref == "top_hub_tile_journey_visible"
                            v.visibility = if (on) View.VISIBLE else View.GONE
                        }
                    }
                }
                // Tracks whether any earlier child showed something, so the first visible section
                // gets no top margin and each later visible section gets the dock spacing.
                var hasVisibleSection = false
                for (i in 0 until self.childCount) {
                    val child = self.getChildAt(i)
                    if (child in DockManager.rowLayouts) {
                        val lv = child as LinearLayout
                        var hasVisibleCard = false
                        for (j in 0 until lv.childCount) {
                            if (lv.getChildAt(j).visibility == View.VISIBLE) {
                                hasVisibleCard = true
                                break
                            }
                        }
                        // A row gets a top margin only if it has a visible item and some earlier
                        // section was visible.
                        val showTop = hasVisibleCard && hasVisibleSection
                        child.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.START
                            topMargin = if (showTop) DockManager.getSpacing(a) else 0
                        }
                        // cardIndex counts the visible items seen so far, so only visible items
                        // after the first get marginStart. Example: items [GONE, VISIBLE, VISIBLE]
                        // get margins 0, 0 and the spacing. Every item, hidden or not, is sized to
                        // the square computeItemSize.
                        var cardIndex = 0
                        for (j in 0 until lv.childCount) {
                            val ci = lv.getChildAt(j)
                            val ciVisible = ci.visibility == View.VISIBLE
                            val showStart = ciVisible && cardIndex > 0
                            val size = DockManager.computeItemSize(a)
                            ci.layoutParams = LinearLayout.LayoutParams(size, size).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                marginStart = if (showStart) DockManager.getSpacing(a) else 0
                            }
                            if (ciVisible) cardIndex++
                        }
                        // Set after this row's own margin was chosen, so it only affects the
                        // sections that follow.
                        if (hasVisibleCard) hasVisibleSection = true
                    } else {
                        // A single card or top hub tile placed directly in the dock layout.
                        val card = DesktopCardType.all
                            .firstOrNull { it.viewId == child.id }
                        // A standalone card follows the same first-section rule, with its params
                        // built by DockManager.createRowParams.
                        if (card != null) {
                            val obsVisible = child.visibility == View.VISIBLE
                            val showTop = obsVisible && hasVisibleSection
                            if (child.visibility == View.VISIBLE) hasVisibleSection = true
                            child.layoutParams = DockManager.createRowParams(a, card, showTop)
                        } else {
                            val ht = TopHubTileRegistry.tiles.firstOrNull { it.viewId == child.id }
                            // Tiles not marked standalone, and children that match neither lookup,
                            // keep their current params.
                            if (ht != null && ht.isStandalone) {
                                val obsVisible = child.visibility == View.VISIBLE
                                val showTop = obsVisible && hasVisibleSection
                                if (child.visibility == View.VISIBLE) hasVisibleSection = true
                                child.layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    gravity = Gravity.START
                                    topMargin = if (showTop) DockManager.getSpacing(a) else 0
                                }
                            }
                        }
                    }
                }
                if (a.hasBinding()) {
                    // Once the spacing is set, a tyre card that sits in the dock is refreshed
                    // through updateTyreCard(true).
                    if (DockManager.isDocked(a.binding().cardTyre)) {
                        a.updateTyreCard(true)
                    }
                }
            }
        }

        // Each params object serves as the edit block for updateLinearParams, which skips docked
        // views and reassigns params only on a change.
        updateLinearParams(activity.binding().cardNavStatusStrip, DockCardParams(cardRadius, compactGap, 1))

        // These two rows are forced visible on every layout pass.
        activity.binding().rowEight.visibility = View.VISIBLE
        activity.binding().rowNine.visibility = View.VISIBLE
        updateLinearParams(activity.binding().cardHome, HomeCardParams(this, compactGap, 1))

        // The shortcut bar is resized to its content right after the work card's params are
        // updated.
        updateLinearParams(activity.binding().cardWork, DockCardParams(compactGap, sidePadding, 2))
        (shortcutBarProvider() as ShortcutBarController).resizeToContent()

        updateLinearParams(activity.binding().cardSetting, DockCardParams(cardGap, sidePadding, 3))

        updateLinearParams(activity.binding().cardApps, DockCardParams(cardGap, sidePadding, 4))

        updateLinearParams(activity.binding().cardKugouMusicTest, CardSlotParams(this, compactGap, sidePadding, 1))
        // An undocked music card gets a minimum width from a localized dimension, rounded and at
        // least 1; a docked one keeps its width.
        if (!DockManager.isDocked(activity.binding().cardKugouMusicTest)) {
            activity.binding().cardKugouMusicTest.minimumWidth = LanguageManager
                .localizedResources(activity, true).getDimension(2131165357)
                .roundToInt().coerceAtLeast(1)
        }

        updateLinearParams(activity.binding().cardTyre, CardSlotParams(this, compactGap, sidePadding, 2))

        updateLinearParams(activity.binding().cardWeather, CardSlotParams(this, compactGap, sidePadding, 3))

        updateLinearParams(activity.binding().cardEngine, CardSlotParams(this, compactGap, sidePadding, 4))

        updateLinearParams(activity.binding().cardJourney, CardSlotParams(this, compactGap, sidePadding, 0))

        updateLinearParams(activity.binding().cardOemDesktop, DockCardParams(cardGap, sidePadding, 0))

        // The cards scroll view takes the remaining row width; cards scroll inside it.
        val cardsScroll = activity.binding().svDockCards
        // The cast assumes the scroll view sits in a LinearLayout. Width 0 with weight 1 makes it
        // fill what the row leaves. Each field is compared first, so params are reassigned and a
        // relayout is requested only when something changed.
        val scrollLp = cardsScroll.layoutParams as LinearLayout.LayoutParams
        val containerRowLp = activity.binding().cardRow.layoutParams
        var scrollUpdated = false
        if (scrollLp.width != 0) {
            scrollLp.width = 0
            scrollUpdated = true
        }
        if (scrollLp.weight != 1f) {
            scrollLp.weight = 1f
            scrollUpdated = true
        }
        if (scrollLp.marginStart != 0) {
            scrollLp.marginStart = 0
            scrollUpdated = true
        }
        if (scrollUpdated) {
            cardsScroll.layoutParams = scrollLp
        }
        // The card row itself wraps its content.
        if (containerRowLp.width != -2) {
            // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT.
            containerRowLp.width = -2
            activity.binding().cardRow.layoutParams = containerRowLp
        }

        // Apply alignment at layout time
        val sharedPrefs = activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // Read straight from the launcher_prefs file on the application context; any value other
        // than center or right, including a missing one, means LEFT.
        val alignmentStr = sharedPrefs.getString("desktop_dock_card_align", "left")
        val alignment = when (alignmentStr) {
            "center" -> DockAlignment.CENTER
            "right" -> DockAlignment.RIGHT
            else -> DockAlignment.LEFT
        }
        val dockRow2 = activity.binding().cardRow
        val gravityHorizontal = when (alignment) {
            DockAlignment.LEFT -> Gravity.LEFT
            DockAlignment.CENTER -> Gravity.CENTER_HORIZONTAL
            DockAlignment.RIGHT -> Gravity.RIGHT
        }
        // The horizontal alignment is combined with bottom gravity, so cards sit against the row's
        // bottom edge.
        dockRow2.gravity = gravityHorizontal or Gravity.BOTTOM
        // Both minimum heights equal the compact gap and are written only when they differ.
        if (activity.binding().cardRow.minimumHeight != compactGap) {
            activity.binding().cardRow.minimumHeight = compactGap
        }
        if (activity.binding().svDockCards.minimumHeight != compactGap) {
            activity.binding().svDockCards.minimumHeight = compactGap
        }

        // The drag controller refresh and the margin reset run after visibility and params are
        // final, because both depend on them.
        dockReorderController?.refresh()
        resetCardRowMargins()

        LauncherHelper.updateRowBounds(activity.binding().cardRow)
        val act = activity
        if (act.hasBinding()) {
            // With the status strip visible, the side gap is the sum of two localized dimensions,
            // each at least 1; otherwise it is the compact or regular default margin, chosen by a
            // short side under 900.
            val dockSideGap = if (act.binding().cardNavStatusStrip.visibility == View.VISIBLE) {
                val s = LanguageManager.localizedResources(act, true).getDimension(2131165422).roundToInt().coerceAtLeast(1)
                val e = LanguageManager.localizedResources(act, true).getDimension(2131165423).roundToInt().coerceAtLeast(1)
                s + e
            } else {
                val m = LauncherSystemBars.screenSize(act)
                val compact = min(m.first, m.second) < 900
                act.resources.getDimensionPixelSize(
                    if (compact) 2131165345 else 2131165344
                )
            }
            val lp = act.binding().topHubRow.root.layoutParams
            // Only ConstraintLayout params are adjusted, and they are reassigned only when the
            // start or top margin actually changed.
            if (lp is ConstraintLayout.LayoutParams) {
                val dockTopGap = LanguageManager.localizedResources(act, true).getDimension(2131165433).roundToInt().coerceAtLeast(1)
                var changed = false
                if (lp.marginStart != dockSideGap) {
                    lp.marginStart = dockSideGap
                    changed = true
                }
                if (lp.topMargin != dockTopGap) {
                    lp.topMargin = dockTopGap
                    changed = true
                }
                if (changed) act.binding().topHubRow.root.layoutParams = lp
            }
        }
        layoutBottomDock()
        // The alignment runnable is posted to the card row, so it runs after the pending layout
        // has given the row and scroll view their widths.
        activity.binding().cardRow.post(AlignRunnable(this, alignment, 1))
        // Card colors are applied again because visibility may have changed above, and hidden
        // cards receive the opaque variant.
        applyCardBackgroundAlpha(LauncherHelper.cardBackgroundColor(activity))
        // The nav bar background is told a music card is shown when the card is docked or pinned.
        NavBarBackground.setMusicCardShown(
            DockManager.isDocked(activity.binding().cardKugouMusicTest) ||
                DesktopCardVisibility.isPinned(activity, DesktopCardType.MUSIC)
        )
        // When the accessibility nav bar is in use, a task is posted to the service's handler, and
        // only if a service instance with a handler exists.
        if (LauncherSystemBars.usesAccessibilityNavBar(activity)) {
            LauncherNavBarAccessibilityService.instance?.handler?.post(NavBarActionTask(8))
        }
    }

    /**
     * Resets scale, pivot and translation on the bottom dock row, the top hub row and the clock
     * texts, then moves the bottom dock column's horizontal spacing from margins into padding and
     * refreshes the dock cards layout.
     */
    fun layoutBottomDock() {
        val a = activity
        if (!a.hasBinding()) return
        // Text views keep their translationX; everything else is fully reset.
        val views = listOf<View>(
            a.binding().bottomDockRow,
            a.binding().topHubRow.root,
            a.binding().tvClock,
            a.binding().tvDate,
            a.binding().tvLunar
        )
        views.forEach { v ->
            val isFixedContent = v === a.binding().tvClock ||
                v === a.binding().tvDate ||
                v === a.binding().tvLunar
            // True when there is nothing to reset; pivots are moved to 0 only when a reset
            // happens. Example: the bottom dock row with scale 1 and translationX 12 fails the
            // check, so its translationX becomes 0, while the clock text with the same values
            // passes and keeps it.
            val clean = v.scaleX == 1f &&
                v.scaleY == 1f &&
                (isFixedContent || v.translationX == 0f)
            if (!clean) {
                v.scaleX = 1f
                v.scaleY = 1f
                if (!isFixedContent) v.translationX = 0f
                v.pivotX = 0f
                v.pivotY = 0f
            }
        }
        val m = LauncherSystemBars.screenSize(a)
        val compact = min(m.first, m.second) < 900
        val leftPanel = a.binding().bottomDockColumn
        val marginDefault = a.resources.getDimensionPixelSize(
            if (compact) 2131165345 else 2131165344
        )
        // Start padding comes from a localized dimension when the status strip shows and from the
        // default margin otherwise; end padding is always the default margin.
        val startPadding = if (a.binding().cardNavStatusStrip.visibility == View.VISIBLE) {
            LanguageManager.localizedResources(a, true).getDimension(2131165423).roundToInt().coerceAtLeast(1)
        } else {
            marginDefault
        }
        val rightPadding = marginDefault
        val lp = leftPanel.layoutParams as? LinearLayout.LayoutParams
        // Both start and end margins become 0 as soon as either is non-zero; views without
        // LinearLayout params keep theirs.
        if (lp != null && (lp.marginStart != 0 || lp.marginEnd != 0)) {
            lp.marginStart = 0
            lp.marginEnd = 0
            leftPanel.layoutParams = lp
        }
        if (leftPanel.paddingStart != startPadding || leftPanel.paddingEnd != rightPadding) {
            leftPanel.setPaddingRelative(
                startPadding,
                leftPanel.paddingTop,
                rightPadding,
                leftPanel.paddingBottom
            )
        }
        DockCardsController.refreshLayout(dockCardsProvider() as DockCardsController)
    }

    /**
     * The first visible child gets marginStart 0 and each later visible child a localized spacing
     * of at least 1. Hidden children and those without LinearLayout params are skipped and don't
     * count. Example: children [GONE, A, B] give A 0 and B the spacing.
     */
    fun resetCardRowMargins() {
        val a = activity
        if (!a.hasBinding()) return
        val space = LanguageManager.localizedResources(a, true).getDimension(2131165361).roundToInt().coerceAtLeast(1)
        val row: ViewGroup = a.binding().cardRow
        var firstVisiblePending = true
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            val targetStart = if (firstVisiblePending) 0 else space
            if (lp.marginStart != targetStart) {
                lp.marginStart = targetStart
                child.layoutParams = lp
            }
            firstVisiblePending = false
        }
    }

    /**
     * Example: a viewport of 1000 after padding and a row width of 1600 give contentWidth 600, so
     * CENTER scrolls to 300 and RIGHT to 600. A row narrower than the viewport gives contentWidth
     * 0, so every alignment scrolls to 0. Zero widths before layout return early.
     */
    fun scrollDockToAlignment(alignment: DockAlignment) {
        val act = activity
        if (!act.hasBinding()) return
        val cardsScroll2: View = act.binding().svDockCards
        val containerRow2: View = act.binding().cardRow
        val viewportWidth = (cardsScroll2.width - cardsScroll2.paddingLeft - cardsScroll2.paddingRight).coerceAtLeast(0)
        if (viewportWidth <= 0 || containerRow2.width <= 0) return
        val contentWidth = (containerRow2.width - viewportWidth).coerceAtLeast(0)
        val scrollX = when (alignment) {
            DockAlignment.LEFT -> 0
            DockAlignment.CENTER -> contentWidth / 2
            DockAlignment.RIGHT -> contentWidth
        }
        // The scroll is moved only when the position differs, which avoids a scroll event when
        // nothing changes.
        if (cardsScroll2.scrollX != scrollX) {
            cardsScroll2.scrollTo(scrollX, 0)
        }
    }

    /** Applies the configured card visibility; cards placed in the dock are left as they are. */
    fun applyCardVisibility(cardType: DesktopCardType, view: View) {
        if (DockManager.isDocked(view)) return
        view.visibility = if (DesktopCardVisibility.isVisible(activity, cardType)) View.VISIBLE else View.GONE
    }

    /**
     * The bottom margin is a baseline dimension plus the part of the nav bar inset that the
     * content view does not already leave free below itself.
     */
    fun updateBottomDockMargin() {
        val a = activity
        if (!a.hasBinding()) return
        val baseline = a.resources.getDimensionPixelSize(2131165343)
        val bestInset = if (LauncherSystemBars.usesAccessibilityNavBar(a)) {
            LauncherSystemBars.accessibilityNavBarHeight(a)
        } else {
            LauncherSystemBars.navBarHeight(a)
        }
        val content = a.findViewById<View>(android.R.id.content)
        var contentInset = 0
        if (content != null && content.height > 0) {
            val loc = IntArray(2)
            content.getLocationOnScreen(loc)
            // The gap between the content view's bottom edge and the screen bottom, never
            // negative.
            contentInset = (LauncherSystemBars.screenHeight(a) - loc[1] - content.height).coerceAtLeast(0)
        }
        // Without a measurable inset, fall back to the nav bar height unless the accessibility bar is used.
        if (contentInset <= 0) {
            // Example with the regular nav bar of 48: content reaching the screen bottom measures
            // 0, falls back to 48, delta 0, so the target is the baseline. Content ending 20 above
            // the bottom gives delta 28. With the accessibility bar, a measured 0 stays 0, so its
            // full height is added.
            contentInset = if (!LauncherSystemBars.usesAccessibilityNavBar(a)) bestInset else 0
        }
        val delta = bestInset - contentInset
        // A content gap larger than the nav bar inset adds nothing, so the margin never drops
        // below the baseline.
        val effectiveDelta = if (delta >= 0) delta else 0
        val target = baseline + effectiveDelta
        val lp = a.binding().bottomDockRow.layoutParams as? ConstraintLayout.LayoutParams
        // The target is stored even when the params are not ConstraintLayout params, so
        // attachDesktopListeners will not compute it again.
        val current = lp?.bottomMargin ?: Int.MIN_VALUE
        if (current != target) {
            bottomDockMarginTarget = target
            if (lp != null) {
                lp.bottomMargin = target
                a.binding().bottomDockRow.layoutParams = lp
            }
        } else {
            bottomDockMarginTarget = target
        }
        // Settle a fully shown bottom dock that is still vertically offset.
        val bottomDockPlaceholder = a.binding().bottomDockRow
        // Only a visible dock with alpha of at least 0.99 has its animation cancelled and
        // translationY zeroed; a dock that is still fading is left to its animation.
        if (bottomDockPlaceholder.visibility == View.VISIBLE &&
            !(bottomDockPlaceholder.alpha < 0.99f) &&
            bottomDockPlaceholder.translationY != 0f
        ) {
            bottomDockPlaceholder.animate().cancel()
            bottomDockPlaceholder.translationY = 0f
        }
    }

    /**
     * Runs once unless forced. The decor view listener is installed only on devices with a system
     * bar group or an OEM system bar, and the helper's listening flag keeps it from being
     * installed again on forced calls.
     */
    fun ensureSystemUiListener(force: Boolean) {
        if (systemUiReady && !force) return
        systemUiReady = true
        LauncherSystemBars.prepare(activity)
        if (SystemBarPolicy.hasSystemBarGroup(activity) || SystemBarPolicy.hasOemSystemBar(activity)) {
            val helper = systemUiHelper
            val helperActivity = helper.activity
            if (!helper.listening) {
                helper.listening = true
                helperActivity.window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(helper))
            }
            if (!helper.listening) {
                helper.listening = true
                helperActivity.window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(helper))
            }
            if (SystemBarPolicy.hasSystemBarGroup(helperActivity) || SystemBarPolicy.hasOemSystemBar(helperActivity)) {
                helper.applyVisibility(true)
            }
        }
    }

    /**
     * Redoes the system bar setup: refreshes feature flags, forces the system UI listener,
     * restyles panels, then takes the accessibility nav bar path or the legacy nav bar path.
     * Afterwards it restyles the status bar and cover for the activity, syncs system bars and
     * posts a follow-up runnable on the main handler.
     */
    fun reinitializeDesktop() {
        if (LauncherSystemBars.usesAccessibilityNavBar(activity)) {
            LauncherSystemBars.refreshAccessibilityBar(activity)
        }
        DeviceFeatureFlags.refresh(activity)
        ensureSystemUiListener(force = true)
        PanelController.applyWindowStyle()
        if (LauncherSystemBars.usesAccessibilityNavBar(activity)) {
            AccessibilityEnabler.enable(activity)
            LauncherHelper.resyncNavBarService()
            val applicationContext = activity.applicationContext
            LauncherHelper.resyncNavBarService()
            if (!LauncherSystemBars.usesAccessibilityNavBar(applicationContext)) {
                LauncherSystemBars.applyStatusBarStyle(applicationContext)
                SystemBarPolicy.reapplyCover(applicationContext)
            } else {
                LauncherSystemBars.usesAccessibilityNavBar(applicationContext)
                LauncherSystemBars.applyStatusBarStyle(applicationContext)
            }
        } else {
            LauncherHelper.resyncNavBarService()
            LauncherHelper.applyLegacyNavBar(activity)
        }
        LauncherSystemBars.applyStatusBarStyle(activity)
        SystemBarPolicy.reapplyCover(activity)
        LauncherHelper.syncSystemBars()
        activity.mainHandler.post(LauncherActionRunnable(this, 4))
    }

    /**
     * Ends any dock drag in progress. An unsettled ghost is removed, the snapshot, child
     * transforms and highlight are cleared, and the pending order is committed unless the dock is
     * active. The drag fields are then reset before the dock's own reorder controller is ended.
     */
    fun cancelDockDrag() {
        dockReorderController?.let { ctrl ->
            if (!ctrl.settled && ctrl.ghostView != null) {
                ctrl.removeGhost()
            }
        }
        dockReorderController?.let { ctrl ->
            val draggedView = ctrl.dragView
            // pendingOrder is copied into a local before clearSnapshot runs, because the commit
            // below uses it.
            val slotWidth = ctrl.pendingOrder
            ctrl.clearSnapshot()
            ctrl.removeGhost()
            ctrl.settled = false
            val row = ctrl.row
            // Lets the row's parent intercept touches again.
            row.parent?.requestDisallowInterceptTouchEvent(false)
            // Every row child has its animation cancelled and its translations zeroed, not only
            // the dragged view.
            for (i in 0 until row.childCount) {
                row.getChildAt(i)?.apply {
                    animate().cancel()
                    translationX = 0f
                    translationZ = 0f
                }
            }
            draggedView?.apply {
                foreground = null
                DockCardDragController.setDragHighlight(this, false)
            }
            // Commit the order captured before the snapshot was cleared.
            if (slotWidth.isNotEmpty() && !DockManager.isActive()) {
                ctrl.commitOrder(slotWidth)
            }
            ctrl.dragView = null
            ctrl.pendingOrder = emptyList()
            ctrl.moved = false
            ctrl.dragOffset = 0f
            ctrl.dragStartTime = 0L
            ctrl.autoScrolling = false
            (row.parent as? DesktopDockCardsScrollView)?.setClipCardsToViewport(true)
            ctrl.notifyDragState(false)
        }
        // The dock's own reorder controller is ended as well.
        DockManager.reorderController?.let { ctrl ->
            if (!ctrl.ended) {
                ctrl.endReorder()
            }
        }
        DockManager.reorderController?.reset()
    }

    /**
     * Installs the insets and content layout listeners once each, computes the bottom margin if
     * never done, lays out the desktop, attaches top hub drag, and creates the dock reorder
     * controller only on the first call; later calls refresh it and reset the row margins.
     */
    fun attachDesktopListeners() {
        captureConfiguration()
        if (!layoutListenerAdded && activity.hasBinding()) {
            layoutListenerAdded = true
            ViewCompat.setOnApplyWindowInsetsListener(activity.binding().rootLayout,
                DesktopChangeListener(5, this))
            // requestApplyInsets makes the new listener receive insets now instead of waiting for
            // the next inset change.
            ViewCompat.requestApplyInsets(activity.binding().rootLayout)
        }
        if (!contentLayoutListenerAdded && activity.hasBinding()) {
            val content = activity.findViewById<View>(android.R.id.content)
            if (content != null) {
                contentLayoutListenerAdded = true
                content.addOnLayoutChangeListener(
                    LayoutChangeListener(1, this))
            }
        }
        if (bottomDockMarginTarget == Int.MIN_VALUE) {
            updateBottomDockMargin()
        }
        layoutDesktop()

        if (!activity.hasBinding()) return
        // A new TopHubController is created on every call.
        TopHubController(activity).attachDrag()
        // Dock reordering needs a DesktopDockReorderRowLayout; with any other row type the method
        // ends here.
        val row = activity.binding().cardRow as? DesktopDockReorderRowLayout ?: return

        if (dockReorderController != null) {
            dockReorderController?.refresh()
            resetCardRowMargins()
            return
        }

        val controller = DockCardDragController(activity, row)
        controller.clickHandler = DockActionTask(5, this)
        controller.dragStateListener = BooleanSettingSetter(0, this)

        // Children may draw outside the row and its padding, and a null layoutTransition turns off
        // automatic animations when children are added or removed.
        row.isClickable = true
        row.clipChildren = false
        row.clipToPadding = false
        row.layoutTransition = null
        row.reorderController = controller
        LauncherHelper.prepareRow(row)
        controller.refresh()
        // Stored after the first refresh, so from the next call on the early branch above is
        // taken.
        dockReorderController = controller

        activity.binding().svDockCards.setOnScrollChangeListener(DockScrollListener(this))
        activity.binding().svDockCards.setOnHorizontalMotionChanged(BooleanSettingSetter(1, this))
        resetCardRowMargins()
    }

    /**
     * Returns true at once when overlays are allowed. Otherwise it shows a toast, tries to open
     * the system overlay settings for this package and returns false; runCatching swallows a
     * failure to start that screen.
     */
    fun ensureOverlayPermission(): Boolean {
        if (Settings.canDrawOverlays(activity)) return true
        ToastHelper.show(activity, true, 2131821028)
        Result.runCatching {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
            activity.startActivity(intent)
        }
        return false
    }

    /**
     * Colors every card, the status strip included, with the given color, then posts a follow-up
     * runnable to the card row.
     */
    fun applyCardBackgroundAlpha(color: Int) {
        // Hidden cards get the opaque variant of the color.
        val act = activity
        val allCards = listOf(
            act.binding().cardNavStatusStrip,
            act.binding().cardHome, act.binding().cardKugouMusicTest,
            act.binding().cardWork, act.binding().cardTyre,
            act.binding().cardWeather, act.binding().cardEngine,
            act.binding().cardJourney, act.binding().cardSetting,
            act.binding().cardApps, act.binding().cardOemDesktop
        )
        allCards.forEach { card ->
            val normAlpha = if (card.visibility != View.VISIBLE) 0xFF shl 24 or (color and 0xFFFFFF) else color
            PrefsHelper.applyCardColor(card, normAlpha)
        }
        act.binding().cardRow.post(
            LauncherActionRunnable(this, 2)
        )
    }

    /**
     * Records orientation and screen size in dp from the current resources configuration.
     */
    fun captureConfiguration() {
        val cfg = activity.resources.configuration
        lastOrientation = cfg.orientation
        lastScreenWidthDp = cfg.screenWidthDp
        lastScreenHeightDp = cfg.screenHeightDp
    }

    /**
     * Full restore, throttled to once per 2500 ms. Example: calls at 10000 and 11000 ms run the
     * first and log a skip for the second. It stamps both throttle fields, fixes night mode,
     * refreshes theme colors, forces applyAppearance, reapplies nav bar style, system UI listener
     * and cover, and posts a follow-up to the root layout.
     */
    fun restoreAppearance(reason: String) {
        val a = activity
        if (!a.isUiAlive() || !a.hasBinding()) return

        val now = SystemClock.uptimeMillis()
        if (lastRestoreUptime > 0 && now - lastRestoreUptime < 2500L) {
            Log.i("DesktopAppearance", "restoreAppearance skipped (throttle) reason=$reason")
            return
        }
        lastRestoreUptime = now
        lastApplyUptime = now
        fullRestoreDone = true

        val mode = LauncherHelper.themeMode(a)
        val night = LauncherHelper.nightModeFor(a, mode)
        // setDefaultNightMode is called only on a real change, since AppCompat recreates started
        // activities when the mode changes.
        if (AppCompatDelegate.getDefaultNightMode() != night) {
            AppCompatDelegate.setDefaultNightMode(night)
        }
        LauncherHelper.updateThemeColors(a)
        // These values are read only for the log line below.
        val cardAlpha = a.prefs().getInt("card_alpha_percent", 100)
        val lightNav = CoverUtils.isLightNav(a)
        val navAlpha = CoverUtils.navAlpha(a)
        Log.i(
            "DesktopAppearance",
            "restoreAppearance reason=$reason themeMode=$mode night=${LauncherHelper.isNight(a)} cardAlpha=$cardAlpha lightNav=$lightNav navAlpha=$navAlpha"
        )
        applyAppearance(force = true)
        CoverUtils.applyNavBarStyle()
        ensureSystemUiListener(force = true)
        SystemBarPolicy.reapplyCover(a)

        a.binding().rootLayout.post(
            LauncherActionRunnable(this, 0)
        )
    }

    /**
     * Before any full restore, it delegates to restoreAppearance. After that it has its own 1500
     * ms throttle and only reapplies the system UI listener and the cover and posts a lighter
     * follow-up; it leaves the full restore's stamps alone.
     */
    fun restoreAppearanceLight(reason: String) {
        val a = activity
        if (!a.isUiAlive() || !a.hasBinding()) return
        if (!fullRestoreDone) {
            restoreAppearance(reason)
            return
        }
        val now = SystemClock.uptimeMillis()
        if (lastLightRestoreUptime > 0 && now - lastLightRestoreUptime < 1500L) {
            Log.i("DesktopAppearance", "restoreAppearance light skipped (throttle) reason=$reason")
            return
        }
        lastLightRestoreUptime = now
        Log.i("DesktopAppearance", "restoreAppearance light reason=$reason")
        ensureSystemUiListener(force = true)
        SystemBarPolicy.reapplyCover(a)
        a.binding().rootLayout.post(
            LauncherActionRunnable(this, 5)
        )
    }

    companion object {
        /** Edits a view's LinearLayout params and re-applies them only when size, start margin or weight changed. */
        @JvmStatic
        fun updateLinearParams(view: View, block: (LinearLayout.LayoutParams) -> Unit) {
            // Docked views and views without LinearLayout params are left untouched.
            if (DockManager.isDocked(view)) return
            val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
            val width = params.width
            val height = params.height
            val marginStart = params.marginStart
            val weight = params.weight
            // Only width, height, marginStart and weight are compared, so a block that changes
            // only gravity or topMargin edits the params object in place without a reassignment.
            block(params)
            if (width == params.width && height == params.height && marginStart == params.marginStart &&
                weight == params.weight
            ) {
                return
            }
            view.layoutParams = params
        }
    }

}
