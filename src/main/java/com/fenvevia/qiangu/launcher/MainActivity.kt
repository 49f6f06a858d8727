package com.fenvevia.qiangu.launcher

import app.boot.BootCoordinator
import app.fileimport.ViewTask
import app.boot.LanguageManager
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import app.boot.AdbStateNotifier
import app.boot.AppListOverlay
import app.boot.ComponentMonitor
import app.boot.LauncherHelper
import app.boot.LauncherResumeTask
import app.boot.Analytics
import app.boot.DesktopResumeTask
import app.boot.ThemeSchedule
import app.boot.LauncherSystemBars
import app.boot.CoreConnector
import app.boot.VehicleControlGate
import app.cards.DesktopCardType
import app.dock.DockCardDragController
import app.lyrics.LyricController
import app.lyrics.LyricWindowController
import app.launcher.ui.AdbConnectController
import app.launcher.ui.BackgroundExecutors
import app.launcher.ui.CacheCleaner
import app.launcher.ui.DesktopAppearanceController
import app.launcher.ui.DesktopClock
import app.launcher.ui.DesktopWidgetHost
import app.launcher.ui.DeskPanelController
import app.launcher.ui.DockCardsController
import app.launcher.ui.EngineCardController
import app.launcher.ui.LyricCardController
import app.launcher.ui.DelayedStartupCheck
import app.launcher.ui.FirstLaunchSetup
import app.launcher.ui.SettingsDialogClickListener
import app.launcher.ui.HomeCompanyNavigator
import app.launcher.ui.HomeState
import app.launcher.ui.JourneyCardController
import app.launcher.ui.JourneyStatsPanel
import app.launcher.ui.LocalAdbAuthorizer
import app.launcher.ui.ActionClickListener
import app.launcher.ui.LongClickHandler
import app.launcher.ui.NavClickListener
import app.launcher.ui.MainActivityRunnable
import app.launcher.ui.MusicCoverController
import app.launcher.ui.NavBarStatusController
import app.launcher.ui.NavBarStyler
import app.launcher.ui.OverlayStateHelper
import app.launcher.ui.ShortcutBarController
import app.launcher.ui.LauncherSettings
import app.launcher.ui.TyrePressureDisplay
import app.launcher.ui.VehicleBootController
import app.launcher.ui.WallpaperController
import app.launcher.ui.WallpaperSwipeListener
import app.savedstate.HostActivity
import app.settings.PanelController
import app.util.LauncherUtils
import app.ui.widget.DashboardBinding
import java.lang.ref.WeakReference
import launcher.callback.MultiCallback
import java.util.concurrent.ExecutorService

/**
 * The HOME launcher. It inflates the desktop, builds one controller per desktop card and sets
 * them going from its lifecycle; the rest of the program reaches the desktop through it.
 */
class MainActivity : HostActivity() {
    // ---- the desktop layout ----

    /** The inflated desktop; null before onCreate and after onDestroy. */
    var desktopBinding: DashboardBinding? = null

    val viewBinding: DashboardBinding? get() = desktopBinding

    fun binding(): DashboardBinding =
        desktopBinding ?: throw IllegalStateException("desktop binding is not inflated")

    val binding: DashboardBinding get() = binding()

    val dashboard: DashboardBinding get() = binding()

    fun desktopBinding(): DashboardBinding = binding()

    fun requireBinding(): DashboardBinding = binding()

    fun hasBinding(): Boolean = desktopBinding != null

    /** Desktop views that callers reach by their role rather than by their binding name. */
    inner class DesktopViews {
        /** The music card's title, which scrolls as a marquee. */
        val marqueeTitle: TextView get() = binding().tvKugouTitle
    }

    private val desktopViews = DesktopViews()

    fun views(): DesktopViews = desktopViews

    val contentRoot: ViewGroup? get() = desktopBinding?.rootView

    // ---- threads ----

    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val uiHandler: Handler get() = mainHandler
    val handler: Handler get() = mainHandler

    /** Disk and decode work of the desktop, one task at a time. */
    val ioExecutor: ExecutorService get() = BackgroundExecutors.primaryExecutor
    val backgroundExecutor: ExecutorService get() = ioExecutor
    val executor: ExecutorService get() = ioExecutor

    /** App icon loading, kept apart so a slow decode never holds up the IO queue. */
    val iconExecutor: ExecutorService get() = BackgroundExecutors.secondaryExecutor

    fun postToUi(task: Runnable) {
        mainHandler.post(task)
    }

    fun runOnUi(task: Runnable) = postToUi(task)

    fun postAction(task: Runnable) = postToUi(task)

    fun postAction(task: () -> Any?) = postToUi(Runnable { task() })

    fun runTask(task: Runnable) = postToUi(task)

    fun postTask(task: Runnable) = postToUi(task)

    fun postTask(task: () -> Any?) = postToUi(Runnable { task() })

    fun postUiAction(task: Runnable) = postToUi(task)

    fun scheduleTask(task: Runnable) = postToUi(task)

    /** Tasks that wait for the desktop binding; they run in order once the desktop is inflated. */
    private val readyQueue = ArrayList<() -> Any?>()

    fun runWhenReady(action: () -> Any?) {
        if (isReady() && uiInitialized) {
            action()
        } else {
            readyQueue.add(action)
        }
    }

    fun runWhenReady(task: Runnable) = runWhenReady { task.run() }

    fun runOnUiReady(action: () -> Any?) = runWhenReady(action)

    // ---- state checks ----

    fun isAlive(): Boolean = !isFinishing && !isDestroyed

    fun isUiAlive(): Boolean = isAlive()
    fun isHostActive(): Boolean = isAlive()
    fun isUiActive(): Boolean = isAlive()
    fun isActiveUi(): Boolean = isAlive()
    fun isActive(): Boolean = isAlive()

    /** Alive with the desktop inflated. */
    fun isReady(): Boolean = isAlive() && hasBinding()

    fun isUiReady(): Boolean = isReady()
    fun isBindingReady(): Boolean = isReady()
    fun isContentReady(): Boolean = isReady()
    fun isDesktopReady(): Boolean = isReady()

    /** The desktop shell (layout and controllers) is built. */
    /** The desktop is up and its view tree can take work, as a plain flag. */
    val uiReady: Boolean get() = isReady()

    /** The top hub row exists, so its tiles can be laid out. */
    fun isTopHubReady(): Boolean = isReady()

    /** The settings hub is open over the desktop. */
    fun isSettingsShowing(): Boolean = panelVisible && isPanelReady() && settingsHub.isShowing()

    /** What the desktop may show now; a dialog needs a live activity in front. */
    fun uiState(): MainActivity = this

    fun canShowDialog(): Boolean = isAlive() && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun runOnMain(task: Runnable) = postToUi(task)

    fun isShellReady(): Boolean = isReady() && uiInitialized
    fun isPanelReady(): Boolean = ::settingsHub.isInitialized

    /** At least resumed. */
    fun isForeground(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    fun isInForeground(): Boolean = isForeground()
    fun isActivityResumed(): Boolean = isForeground()

    /** The desktop itself is on screen: inflated, shown and not covered by the settings panel. */
    fun isDesktopShown(): Boolean = isReady() && contentShown && !panelVisible

    fun isShowingDesktop(): Boolean = isDesktopShown()
    fun isVisibleToUser(): Boolean = isDesktopShown()
    fun isDesktopVisible(): Boolean = isDesktopShown()
    fun isHomeMode(): Boolean = isDesktopShown()
    fun isHostVisible(): Boolean = isDesktopShown()
    fun isLauncherVisible(): Boolean = isDesktopShown()

    /** Between onStop and the next onStart the cards keep still. */
    private var desktopSuspended = false

    fun isDesktopSuspended(): Boolean = desktopSuspended

    fun hasOpenOverlay(): Boolean = panelVisible || OverlayStateHelper.overlayActive

    /** The overlays shown above the desktop: the settings panel and the app list. */
    inner class OverlayController {
        /** Closes whichever of them is up, so a window coming back to the desktop is not covered. */
        fun dismiss() {
            PanelController.hide(false)
            AppListOverlay.hide(false)
            if (panelVisible && isPanelReady()) settingsHub.detachView()
        }

        /** The navigation-app popup closed: the desktop's nav card shows the app chosen there. */
        fun onNavPopupClosed() {
            if (isReady()) homeNavigator.refreshNavIcon()
        }
    }

    private val overlays = OverlayController()

    /** Null while no overlay is up. */
    val overlayController: OverlayController? get() = if (hasOpenOverlay()) overlays else null

    fun overlayController(): OverlayController = overlays

    /** The desktop row's dock-card drag; the PiP dock lets go of it before it takes the cards. */
    val desktopController: DockCardDragController? get() = appearanceController?.dockReorderController

    // ---- preferences ----

    /** The launcher's own settings file, "launcher_prefs". */
    fun prefs(): SharedPreferences = LauncherUtils.getPrefs(this)

    val launcherPrefs: SharedPreferences get() = prefs()
    val launcherSettings: LauncherSettings get() = LauncherSettings
    fun launcherPrefs(): SharedPreferences = prefs()
    val prefs: SharedPreferences get() = prefs()

    /** Applies the launcher preferences again after they were changed from outside the desktop. */
    fun reloadLauncherPrefs() {
        if (!isReady()) return
        refreshLayout()
    }

    // ---- flags the desktop jobs share ----

    var coldStart = true
    var coldStartPending = true
    var contentShown = false
    var uiInitialized = false
    var layoutFlag = false
    var isShellStarted = false

    var panelVisible = false
    var panelShownBefore = false
    var panelContainer: ViewGroup? = null
    var panelStyle = 0

    /** A folder browse asked for before storage access was answered (the permission result resumes it). */
    var dockCardRequested: Boolean
        get() = pendingBrowse
        set(value) { pendingBrowse = value }
    var fileBrowserPending = false
    var fileReceiveEnabled = false
    var fileReceivePaused = false
    var fileReceivePending = false
    var receiveBusy = false
    var receivePending = false
    var importPending = false
    var pendingImport = false
    var wallpaperImportPending: Boolean
        get() = pendingImport
        set(value) { pendingImport = value }
    var pendingImportPrompt = false
    var pendingManageDialog = false
    var pendingManageList = false

    var pendingBrowse = false
    var pendingDrawerOpen = false
    var pendingEditOpen = false
    var pendingPanelOpen = false
    var pendingSearchOpen = false
    var pendingSettingsOpen = false
    var pendingWidgetOpen = false
    var pendingSettingsAction = false
    var pendingSettingsUpdate = false
    var pendingWallpaperAction = false
    var pendingWallpaperDialog = false
    var pendingWallpaperReset = false
    var pendingWallpaperUpdate = false
    var permissionActionsEnabled = true
    var awaitingStoragePermission = false
    var refreshOnReturn = false
    // The other actions that wait on a permission screen; a wallpaper import clears them so only it resumes.
    var cleanupPending = false
    var nextPending = false
    var observePending = false
    var syncPending = false
    var flowPending = false
    var resumeActionPending = false

    // Each counter expires the resume, frame and bring-to-front tasks posted before it moved on.
    var resumeGeneration = 0
    var frameGeneration = 0
    var bringToFrontGeneration = 0
    val resumeToken: Int get() = frameGeneration
    var pendingResumeTask: LauncherResumeTask? = null
    var pendingFrameTask: Runnable? = null
    var frameCallback: Choreographer.FrameCallback? = null

    // ---- the desktop controllers ----

    lateinit var wallpaperController: WallpaperController
    var appearanceController: DesktopAppearanceController? = null
    lateinit var desktopClock: DesktopClock
    lateinit var weatherCard: NavBarStyler
    lateinit var musicCard: MusicCoverController
    lateinit var tyreCardController: TyrePressureDisplay
    lateinit var statsPanel: JourneyStatsPanel
    lateinit var journeyDockCardController: JourneyCardController
    lateinit var appRepository: CacheCleaner
    lateinit var shortcutBar: ShortcutBarController
    lateinit var homeNavigator: HomeCompanyNavigator
    lateinit var homeState: HomeState
    lateinit var dockCards: DockCardsController
    lateinit var localAdbAuthorization: LocalAdbAuthorizer
    lateinit var adbBannerController: AdbConnectController

    /** The nav-bar status strip card; it polls the ADB and nav-bar service state while shown. */
    val navBarBootOverlayController: NavBarStatusController get() = widgetHost
    lateinit var firstLaunchSetup: FirstLaunchSetup
    private lateinit var settingsHub: DeskPanelController

    val clockController: DesktopClock get() = desktopClock
    val shortcutBarHost: ShortcutBarController? get() = if (::shortcutBar.isInitialized) shortcutBar else null
    val shortcutBarController: ShortcutBarController? get() = shortcutBarHost
    fun ensureShortcutBarController(): ShortcutBarController = shortcutBar
    val widgetHost: DesktopWidgetHost get() = homeNavigator.widgetHost
    val deskPanel: DeskPanelController get() = settingsHub
    fun deskPanel(): DeskPanelController = settingsHub
    fun deskPanelController(): DeskPanelController = settingsHub

    fun playerController(): MusicCoverController = musicCard
    fun musicCoverController(): MusicCoverController = musicCard
    fun homeController(): HomeCompanyNavigator = homeNavigator
    fun requireShortcutBar(): ShortcutBarController = shortcutBar
    fun shortcutHost(): ShortcutBarController = shortcutBar
    fun adbBanner(): AdbConnectController = adbBannerController
    fun getNavBarBootController(): AdbConnectController = adbBannerController
    fun hubSettingsPanel(): DeskPanelController = settingsHub
    fun settingsPanel(): DeskPanelController = settingsHub
    fun panelController(): DeskPanelController = settingsHub
    val panelController: DeskPanelController get() = settingsHub
    fun wallpaperPanel(): DeskPanelController = settingsHub

    lateinit var engineCardController: EngineCardController
    private val lyricCard by lazy { LyricCardController(this) }
    private val membershipService by lazy { MembershipService(this) }
    private val bars = BarController()

    /** The status strip (ADB and accessibility icons) once the desktop has built it. */
    val statusController: DesktopWidgetHost? get() = if (::homeNavigator.isInitialized) widgetHost else null
    val statusPanel: DesktopWidgetHost? get() = statusController
    val quickPanel: ShortcutBarController? get() = shortcutBarHost
    val mediaPanel: MusicCoverController? get() = if (::musicCard.isInitialized) musicCard else null
    val cardsController: DockCardsController? get() = if (::dockCards.isInitialized) dockCards else null
    val barController: BarController? get() = if (isReady()) bars else null

    /** The host of the journey statistics card, while the desktop shows it. */
    val cardHost: MainActivity? get() = if (isReady() && ::statsPanel.isInitialized) this else null
    val statsCard: JourneyStatsPanel get() = statsPanel

    /** The floating lyric window, while it is shown. */
    val lyricWindow: View? get() = LyricController.overlay.rootView
    fun lyricController(): LyricCardController = lyricCard

    @JvmName("membershipServiceInstance")
    fun getMembershipService(): MembershipService = membershipService

    /** The in-process usage record, flushed to the log when the desktop goes. */
    val byteSink: Analytics get() = Analytics
    fun getUiController(): MainActivity = this

    /** The settings overlay's container and the hub page shown in it, while it is up. */
    val panelHolder: ViewGroup? get() = panelContainer
    fun currentPanel(): DeskPanelController? = if (panelVisible && isPanelReady()) settingsHub else null

    /** Keeps the system bars and the nav bar in step with the desktop settings. */
    inner class BarController {
        fun update() {
            if (!isReady()) return
            LauncherSystemBars.apply(this@MainActivity)
            LauncherSystemBars.refreshNavBarState(this@MainActivity)
        }
    }

    /** Runtime permissions the desktop asks for (storage for wallpapers and received files). */
    private lateinit var runtimePermissionLauncher: ActivityResultLauncher<Array<String>>

    /** Settings screens opened for a result (overlay, all-files access, default home). */
    lateinit var permissionLauncher: ActivityResultLauncher<Intent>

    val permissionRequester = PermissionRequester()

    inner class PermissionRequester {
        fun request(permissions: Array<String>) {
            if (isAlive()) runtimePermissionLauncher.launch(permissions)
        }
    }

    // ---- lifecycle ----

    /** The desktop shows the language chosen in the hub (app_language), which a language switch restarts it for. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.instance.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LauncherHelper.mainActivityRef = WeakReference(this)
        // The actions that waited on the answer (wallpaper, hub, file browsing) go on or are dropped.
        runtimePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MultiCallback(this))
        permissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (isReady()) refreshLayout()
            // The overlay grant came back to the waiting first-launch guide: it goes on, as its
            // notice's continue does.
            if (Settings.canDrawOverlays(this) && !prefs().getBoolean("first_launch_early_ready", false)) {
                SettingsDialogClickListener(firstLaunchSetup, SettingsDialogClickListener.K_OVERLAY_CONTINUE).onClick(null, 0)
            }
        }
        val inflated = DashboardBinding.inflate(layoutInflater)
        desktopBinding = inflated
        setContentView(inflated.rootView)
        contentShown = true
        createControllers()
        BootCoordinator.onMainColdStart(this)
        mainHandler.post(MainActivityRunnable(this, 6))
        // A custom font imported earlier reaches the desktop's texts.
        mainHandler.post(ViewTask(window.decorView, 0))
    }

    /** One controller per desktop job; each only reads the binding once it is set going. */
    private fun createControllers() {
        appRepository = CacheCleaner(this)
        settingsHub = DeskPanelController(this)
        wallpaperController = WallpaperController(this) { settingsHub.rootView }
        desktopClock = DesktopClock(this)
        weatherCard = NavBarStyler(this)
        musicCard = MusicCoverController(this)
        tyreCardController = TyrePressureDisplay(this)
        engineCardController = EngineCardController(this)
        statsPanel = JourneyStatsPanel(this)
        journeyDockCardController = JourneyCardController(this)
        homeState = HomeState(this, weatherCard)
        dockCards = DockCardsController(this)
        shortcutBar = ShortcutBarController(this, appRepository) { appearanceController }
        homeNavigator = HomeCompanyNavigator(this, appRepository)
        localAdbAuthorization = LocalAdbAuthorizer(this) { settingsHub }
        adbBannerController = AdbConnectController(this, 0)
        appearanceController = DesktopAppearanceController(
            this,
            { homeState },
            { shortcutBar },
            { wallpaperController },
            { desktopClock },
            { dockCards }
        )
        firstLaunchSetup = FirstLaunchSetup(this, { settingsHub }, { localAdbAuthorization })
    }

    /** Runs once after the first frame is queued: lays out and fills every card. */
    fun postCreateSetup() {
        if (!isReady()) return
        val appearance = appearanceController ?: return
        appearance.attachDesktopListeners()
        binding().rootLayout.setOnTouchListener(WallpaperSwipeListener(wallpaperController))
        appearance.applyAppearance(force = true)
        appearance.layoutDesktop()
        // The clock stays hidden until this first full pass.
        desktopClock.firstPass = false
        desktopClock.refreshLayout()
        shortcutBar.populateShortcuts(false)
        homeNavigator.refreshNavIcon()
        bindHomeCard()
        bindMusicCard()
        statsPanel.bindPanel(binding().rootView)
        uiInitialized = true
        val queued = ArrayList(readyQueue)
        readyQueue.clear()
        queued.forEach { it() }
        // The check comes before the shell counts as started, so the guide's delayed step is left
        // to onShellReady on this first pass.
        firstLaunchSetup.checkSetupState()
        isShellStarted = true
        BootCoordinator.onShellReady(this, "content-shown")
        mainHandler.post(MainActivityRunnable(this, 0))
        mainHandler.post(MainActivityRunnable(this, 11))
        mainHandler.post(MainActivityRunnable(this, 8))
        mainHandler.postDelayed(MainActivityRunnable(this, 22), 1500L)
        if (VehicleControlGate.isEnabled(this)) CoreConnector.runWhenReady(applicationContext, 400L, "desktop_start") { VehicleBootController(this).start() }
    }

    /** The home card: the map app's icon opens it (a long press picks another), then the home and company routes. */
    private fun bindHomeCard() {
        val b = binding()
        b.iconTen.setOnClickListener(NavClickListener(homeNavigator, 0))
        b.iconTen.setOnLongClickListener(LongClickHandler(1, homeNavigator))
        b.iconEleven.setOnClickListener(NavClickListener(homeNavigator, 2))
        b.iconTwelve.setOnClickListener(NavClickListener(homeNavigator, 3))
    }

    /** The music card: next, play/pause, previous, the cover opens the player (a long press picks the music app), source, lyric and equalizer. */
    private fun bindMusicCard() {
        val b = binding()
        b.buttonOne.setOnClickListener(ActionClickListener(musicCard, 7))
        b.buttonTwo.setOnClickListener(ActionClickListener(musicCard, 8))
        b.buttonThree.setOnClickListener(ActionClickListener(musicCard, 6))
        b.vfKugouAlbum.setOnClickListener(ActionClickListener(musicCard, 4))
        b.vfKugouAlbum.setOnLongClickListener(LongClickHandler(0, musicCard))
        b.albumClickTarget.setOnClickListener(ActionClickListener(musicCard, 5))
        b.layoutKugouSourceBadge.setOnClickListener(ActionClickListener(musicCard, 0))
        b.tvKugouLyricToggle.setOnClickListener(ActionClickListener(musicCard, 2))
        b.ivKugouEqStatus.setOnClickListener(ActionClickListener(musicCard, 3))
    }

    override fun onStart() {
        super.onStart()
        desktopSuspended = false
    }

    override fun onResume() {
        super.onResume()
        LauncherHelper.mainActivityRef = WeakReference(this)
        resumeGeneration++
        frameGeneration++
        if (!hasBinding()) return
        // Read before the wallpaper's resume, which ends the cold start.
        val firstResume = coldStart
        wallpaperController.onResume()
        // Writes the date line and registers the time receiver (which then drives the date).
        desktopClock.onTimeTick()
        weatherCard.start(0L)
        LyricWindowController.listeners.addIfAbsent(musicCard.refreshRunnable)
        shortcutBar.refresh()
        widgetHost.startStatusUpdates()
        statsPanel.start()
        // Tyre, engine and journey cards, then the music card, each by their own visibility.
        mainHandler.post(MainActivityRunnable(this, 13))
        mainHandler.post(MainActivityRunnable(this, 15))
        if (firstResume) mainHandler.post(MainActivityRunnable(this, 12))
        // Dock, lyric window and the PiP window: a mode the nav bar asked for, or the saved one.
        pendingResumeTask = LauncherResumeTask(resumeGeneration, this, 0).also { mainHandler.post(it) }
        // Back on the desktop (the cold start's boot does this itself): the follow-system and timed
        // themes catch up, the feature flags are read again and the nav bar's service is rebound if
        // it was lost.
        if (!firstResume) {
            ThemeSchedule.onResume(this)
            pendingResume = DesktopResumeTask(resumeToken, this, true, false).also { mainHandler.post(it) }
        }
    }

    override fun onPause() {
        if (hasBinding()) {
            wallpaperController.onPause()
            desktopClock.unregisterTimeReceiver()
            weatherCard.stop()
            musicCard.release(true)
            tyreCardController.cancelRefresh()
            engineCardController.stop()
            statsPanel.stop()
            journeyDockCardController.stop()
            widgetHost.stopStatusUpdates()
        }
        super.onPause()
    }

    override fun onStop() {
        desktopSuspended = true
        super.onStop()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        MainActivityRunnable(this, 27).run()
        if (::musicCard.isInitialized) LyricWindowController.listeners.remove(musicCard.refreshRunnable)
        if (LauncherHelper.mainActivityRef?.get() === this) LauncherHelper.mainActivityRef = null
        frameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
        frameCallback = null
        readyQueue.clear()
        super.onDestroy()
        desktopBinding = null
    }

    // ---- desktop layout ----

    /** Re-applies appearance and layout of every card. */
    fun refreshLayout(force: Boolean = true) {
        if (!isReady()) return
        val appearance = appearanceController ?: return
        appearance.applyAppearance(force = force)
        appearance.layoutDesktop()
        desktopClock.refreshLayout()
    }

    /** Re-lays out the cards after [reason] changed a size they depend on (a bar height). */
    fun refreshLayout(reason: String) {
        Log.d(TAG, "refreshLayout: $reason")
        refreshLayout(false)
    }

    fun applyLayout(force: Boolean) = refreshLayout(force)

    fun updateLayout() = refreshLayout(false)

    fun refreshDesktop() = refreshLayout(false)

    fun refreshShellLayout() = refreshLayout(false)

    /** Shows the desktop and sets its cards going, once the start banner may go; the first-launch guide goes on. */
    fun startShell() {
        if (!isReady()) return
        ensureDesktopShown()
        mainHandler.post(MainActivityRunnable(this, 13))
        DelayedStartupCheck(firstLaunchSetup, 0).run()
    }

    fun invalidateLayout() {
        if (isReady()) binding().rootView.requestLayout()
    }

    /** Shows the desktop again after a cold start left it hidden behind the start banner. */
    fun ensureDesktopShown() {
        if (!isReady()) return
        binding().rootView.visibility = View.VISIBLE
        contentShown = true
    }

    fun showContent() = ensureDesktopShown()

    fun refreshWidgets() {
        if (!isReady()) return
        widgetHost.refreshStatusIcons()
        homeNavigator.refreshNavIcon()
    }

    // ---- first-launch setup hint ----

    /** While the first-launch setup asks for a permission, its hint shows in the status banner. */
    var showSetupHint = false
    var setupHintTitle = 0
    var setupHintMessage = 0

    fun refreshSetupHint() {
        if (!isReady()) return
        if (showSetupHint && setupHintTitle != 0) {
            val message = if (setupHintMessage != 0) getString(setupHintMessage) else ""
            ComponentMonitor.showInActivity(this, getString(setupHintTitle), message, false)
        } else {
            ComponentMonitor.refresh()
        }
    }

    /** The desktop itself, whose status icons follow the ADB and accessibility state. */
    fun getMainPanel(): MainActivity = this

    fun refreshState() = refreshWidgets()

    fun setTopHubVisible(visible: Boolean) {
        if (isReady()) dockCards.setVisible(visible)
    }

    /** The top hub's pinned setting changed: the row follows it. */
    fun refreshTopHub(animate: Boolean) {
        if (!isReady()) return
        if (isPinnedTopHub()) {
            resetTopHub()
            setTopHubVisible(true)
        } else if (animate) {
            dockCards.dismissCards()
        } else {
            setTopHubVisible(false)
        }
    }

    private fun isPinnedTopHub(): Boolean = prefs().getBoolean("top_hub_pinned", false)

    /** Pins the top hub open, so it stays up until unpinned in the settings. */
    fun pinTopHub() {
        prefs().edit().putBoolean("top_hub_pinned", true).apply()
        setTopHubVisible(true)
    }

    /** Drops any running slide of the top hub and restores it to fully shown. */
    fun resetTopHub() {
        if (!isReady()) return
        val row = binding().topHubRow.root
        row.animate().cancel()
        row.alpha = 1f
        row.translationY = 0f
    }

    /** A picture-in-picture window opened or closed: the cards make room or take it back. */
    fun onPipStateChanged() {
        if (isReady()) refreshLayout(false)
    }

    fun refreshPinnedItems() {
        if (isReady()) shortcutBar.refresh()
    }

    /** The ADB switch was turned off or the launcher lost its home role: the banners go. */
    fun onLauncherDisabled() {
        if (!isReady()) return
        adbBannerController.reset()
        contentShown = true
        refreshLayout(false)
    }

    /** The tyre card moved into or out of the dock. */
    var dockPinned = false

    @JvmName("changeDockPinned")
    fun setDockPinned(pinned: Boolean) {
        dockPinned = pinned
    }

    /** The dock row was rebuilt: the cards and status icons in it are filled again. */
    fun refreshPanels() {
        if (!isReady()) return
        refreshWidgets()
        cardsController?.rebuild()
    }

    /**
     * The tyre card went into ([docked]) or out of the dock: its content is centred in the dock
     * cell, or goes back to the card's own placement.
     */
    fun updateTyreCard(docked: Boolean) {
        if (!isReady()) return
        val content = binding().cardTyre.getChildAt(0) ?: return
        with(TyrePressureDisplay) {
            content.setFrameGravity(if (docked) Gravity.CENTER else FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY)
        }
    }

    /** Shows or hides the dock row with the panels in it. */
    fun setPanelsVisible(visible: Boolean) {
        if (isReady()) binding().dockRow.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** A nav-bar overlay event ([reason]): the status icons and layout follow the bar. */
    fun onNavBarEvent(reason: String) {
        Log.d(TAG, "nav bar event: $reason")
        if (isReady()) {
            refreshWidgets()
            refreshLayout(false)
        }
    }

    fun refreshDockState() {
        if (isReady()) cardsController?.rebuild()
    }

    /** A running dock-card drag is dropped before the dock row is rebuilt. */
    fun releaseDesktop() {
        appearanceController?.cancelDockDrag()
    }

    /** A wallpaper switch animates only on a desktop that is up and in front. */
    fun canAnimateWallpaper(): Boolean = isReady() && isForeground()

    /** A wallpaper was chosen (saved), so the first start keeps it instead of picking one. */
    fun isWallpaperApplied(): Boolean = !prefs().getString("wallpaper_path", null).isNullOrBlank()

    /** The desktop is shown and the screen is on, so work may go to the desktop now. */
    fun isInteractive(): Boolean {
        val power = getSystemService(POWER_SERVICE) as PowerManager
        return power.isInteractive && isForeground()
    }

    val shellShown: Boolean get() = isShellStarted && contentShown

    fun isContentVisible(): Boolean = contentShown

    /** Overlays over other apps are hosted only by a desktop that is up and in front. */
    fun canHostOverlay(): Boolean = isReady() && isForeground()

    /** The advanced hub needs the local ADB authorization. */
    fun hasAdminAccess(): Boolean = AdbStateNotifier.authorized.get() || localAdbAuthorization.isAuthorized()

    var pendingResume: DesktopResumeTask? = null

    /** A picture-in-picture window is about to be restored: the cards are laid out first. */
    fun preparePipRestore() {
        invalidateLayout()
    }

    /** Settings changed under the desktop: runs the same refresh as the posted task, inline. */
    fun onDataChanged() {
        MainActivityRunnable(this, 6).run()
    }

    fun onCustomFontChanged() {
        if (isReady()) mainHandler.post(MainActivityRunnable(this, 26))
    }

    fun onTrialStarted() {
        if (!isReady()) return
        refreshLayout(false)
        refreshWidgets()
    }

    fun onLocalMusicResumed() {
        if (isReady() && ::musicCard.isInitialized) musicCard.resume()
    }

    fun isSplitScreenActive(): Boolean = isInMultiWindowMode

    fun isMusicPanelShown(): Boolean =
        isReady() && findViewById<View>(DesktopCardType.MUSIC.viewId)?.isShown == true

    fun hideMusicPanel() {
        if (isReady()) findViewById<View>(DesktopCardType.MUSIC.viewId)?.visibility = View.GONE
    }

    /** Runs [action] once the desktop is ready, as the permission results do. */
    fun runAction(action: () -> Any?) = runWhenReady(action)

    fun runAfterPermission(action: () -> Unit) = runWhenReady { action() }

    // ---- launching ----

    /** Starts a shortcut-bar entry, stored as "package/class". */
    fun launchShortcut(component: String, parts: List<String>) {
        try {
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(ComponentName(parts[0], parts[1]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            )
        } catch (e: Exception) {
            Log.w(TAG, "shortcut launch failed: $component", e)
        }
    }

    /** Opens the car maker's own home screen, the first HOME activity that is not this one. */
    fun openSystemDesktop() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val target = packageManager.queryIntentActivities(home, PackageManager.MATCH_ALL)
            .map { it.activityInfo }
            .firstOrNull { it.packageName != packageName && !it.name.lowercase().contains("resolver") }
            ?: return
        try {
            startActivity(
                Intent(home).setComponent(ComponentName(target.packageName, target.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.w(TAG, "system desktop launch failed: ${target.packageName}", e)
        }
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
