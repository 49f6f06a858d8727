package app.launcher.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.apps.HeartbeatManager
import app.apps.LicenseManager
import app.apps.PayCreateResult
import app.apps.PayPackage
import app.launcher.task.DispatchTask
import app.boot.AccessibilityEnabler
import app.boot.AppContextHolder
import app.boot.BootCoordinator
import app.boot.CoverUtils
import app.cards.DesktopCardVisibility
import app.lyrics.LyricCipher
import app.lyrics.LyricWindowController
import app.widget.CheckBoxHelper
import app.boot.DefaultHomeChecker
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.cynetor.CyneTorPanel
import app.fileimport.CustomFontManager
import app.fileimport.DismissListener
import app.fileimport.FileImportController
import app.fileimport.FileListAdapter
import app.fileimport.JourneyUiCallback
import app.fileimport.LauncherBiFunction
import app.fileimport.PickerClickListener
import app.fileimport.TaskRunnable
import kotlin.jvm.internal.Ref
import app.launcher.control.LauncherAction
import app.launcher.control.NavPanel
import app.settings.OverlayTarget
import app.settings.PanelController
import app.settings.SettingsBackup
import app.settings.SettingsTheme
import app.statusbar.StatusBarCover
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import app.trafficlight.TrafficLightController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import com.fenvevia.qiangu.launcher.gearvoice.GearVoiceSettingsUi
import app.widget.ToggleSwitch
import androidx.appcompat.app.AppCompatDelegate
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.DesktopWarmer
import app.boot.ForceLandscape
import app.boot.GearboxStateStore
import app.util.LauncherUtils
import app.boot.NavBarBootCoordinator
import app.boot.ThemeCarScreen
import app.boot.ThemeSchedule
import app.boot.ThemeSystem
import app.boot.isNightMode
import app.boot.syncDesktopNightMode
import app.dock.DockAlignment
import app.localmusic.LyricsCache
import app.settings.SettingsCard
import app.statusbar.BrightnessController
import app.steeringwheel.SteeringWheelAction
import app.steeringwheel.SteeringWheelKey
import app.steeringwheel.SwcControl
import app.velnovik.NavBarSpectrumPrefs
import com.fenvevia.qiangu.launcher.gearvoice.GearVoiceModule

/**
 * The settings hub of the desktop. The hub view lives in the settings overlay or in
 * SettingsPanelActivity; this controller keeps which page is wanted, whether the hub is open,
 * and runs the tasks that wait for the hub view to be attached.
 */
class DeskPanelController(val activity: MainActivity) {
    /** The hub content view while it is attached; null when the hub is closed. */
    var rootView: View? = null

    /** The hub is open on screen. */
    var panelOpen = false

    /** The hub view has been attached at least once since the desktop started. */
    var initialized2 = false

    /** The page the hub shows or opens on next. */
    var currentPage: HubType = HubType.BasicHub

    private val readyTasks = ArrayList<() -> Any?>()

    val context: Context get() = activity
    val handler: Handler get() = activity.mainHandler

    // Guard flags: each is raised while the hub changes a control or waits on a request, so the
    // listeners it triggers know the change is not the user's.
    var inProgress = false
    var busy = false
    var busy3 = false
    var blocked = false
    var checking = false
    var clickable = false
    var running = false
    var pending = false
    var pendingFlag = false
    var cancelled = false
    @set:JvmName("setIsCancelled")
    var isCancelled = false
    var changedThisPass = false
    var refreshPending2 = false
    var hubLoading = false
    var hubSelected = false
    var basicHubActive = false
    var basicHubReady = false
    var closeLoadingCanceled = false
    var ignoreAdbModeSwitch = false
    var ignoreCoverChange = false
    var backupOfferShowing = false
    var trafficLightEnableRequested = false
    var wasActive = false

    // What the open page shows, as last bound.
    var autoBrightnessEnabled = false
    var bluetoothVisible = false
    var cardVisible = false
    var darkThemeEnabled = false
    var gestureEnabled = false
    var hasCustomBoot = false
    var hasShortcutRow = false
    var hasWeatherOption = false
    var isOemDesktopBinding = false
    var isSearchPanelOpen = false

    /** The view [id] under [root], null when the page does not hold it. */
    fun findViewCached(root: View, id: Int): View? = root.findViewById(id)

    /** The switch of setting row [rowId] under [root]. */
    fun findSwitchView(root: View, rowId: Int): ToggleSwitch? =
        findViewCached(root, rowId)?.findViewById(R.id.switch_widget)

    /** Puts title and summary into setting row [rowId]; the whole row toggles its switch. */
    fun bindRow(root: View, rowId: Int, titleRes: Int, summaryRes: Int) {
        val row = findViewCached(root, rowId) ?: return
        row.findViewById<TextView>(android.R.id.title)?.setText(titleRes)
        row.findViewById<TextView>(android.R.id.summary)?.setText(summaryRes)
        val switch = row.findViewById<ToggleSwitch>(R.id.switch_widget) ?: return
        row.setOnClickListener { if (switch.isEnabled) switch.toggle() }
    }

    fun isShowing(): Boolean = panelOpen && rootView != null

    fun isSettingsVisible(): Boolean = isShowing() && rootView?.isShown == true

    /**
     * Called once the hub view is inflated ([darkTheme] tells the theme it was inflated in): it
     * goes into the hub host, themed, and queued tasks run now, in order. A null [root] means
     * the hub view is gone.
     */
    fun attachView(root: View?, darkTheme: Boolean = false) {
        if (root == null) {
            detachView()
            return
        }
        if (root.parent == null) hubHost?.addView(root)
        rootView = root
        SettingsCard.entries.forEach { card -> root.findViewWithTag<View>(card.name)?.setOnClickListener { openCard(root, card) } }
        root.findViewById<View>(R.id.hub_entry_language)?.setOnClickListener { SettingsPanelAction(this, root, 4).invoke() }
        root.findViewById<View>(R.id.hub_entry_theme)?.setOnClickListener { SettingsPanelAction(this, root, 5).invoke() }
        root.findViewById<View>(R.id.hub_entry_extras)?.setOnClickListener { SettingsPanelAction(this, root, 6).invoke() }
        root.findViewById<View>(R.id.hub_entry_donate)?.setOnClickListener { SettingsPanelAction(this, root, 7).invoke() }
        root.findViewById<View>(R.id.hub_entry_sound_broadcast)?.setOnClickListener { SettingsPanelAction(this, root, 13).invoke() }
        root.findViewById<View>(R.id.hub_entry_click_sound)?.setOnClickListener { SettingsPanelAction(this, root, 14).invoke() }
        root.findViewById<View>(R.id.hub_entry_door_warn)?.setOnClickListener { SettingsPanelAction(this, root, 15).invoke() }
        root.findViewById<View>(R.id.btnRestore)?.setOnClickListener { DialogClickHandler(7, this).onClick(null, 0) }
        bindWallpaperCard(root)
        initialized2 = true
        val tasks = ArrayList(readyTasks)
        readyTasks.clear()
        tasks.forEach { it() }
        SettingsTheme.applyPanelTheme(activity, root)
        showPage(root, currentPage, currentPage == HubType.Theme, true)
        val shown = onHubShown
        onHubShown = null
        shown?.invoke()
        // A reinstall that finds a backup older than itself offers to restore it.
        SettingsLambda(18, this).invoke()
    }

    /** The frame the hub view is put into, and what runs once it is there. */
    var hubHost: ViewGroup? = null
    var onHubShown: (() -> Any?)? = null

    fun detachView() {
        val wasOpen = rootView != null
        rootView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        rootView = null
        hubHost = null
        panelOpen = false
        activity.panelVisible = false
        // The next visit's views are new: the gear tiles and the trunk page bind their listeners again.
        gearVoiceUi.release()
        cyneTorPanel.reset()
        // Each closed settings session leaves a fresh backup behind for a later reinstall.
        if (wasOpen) SettingsBackup.backup(activity) { }
    }

    fun runWhenReady(action: () -> Any?) {
        if (rootView != null && initialized2) action() else readyTasks.add(action)
    }

    fun runWhenReady(task: Runnable) = runWhenReady { task.run() }

    /** The hub host is ready: tasks waiting for it run now. */
    fun dispatchPanelOpened() {
        initialized2 = true
        val root = rootView ?: return
        attachView(root)
    }

    /** Shows [type]: opens the hub on it, or switches page when the hub is already open. */
    fun showForNav(type: HubType) {
        currentPage = type
        val root = rootView
        if (!panelOpen) {
            PanelController.openPanel(activity, type, null)
        } else if (root != null) {
            showPage(root, type, type == HubType.Theme, true)
        }
    }

    /** After a theme or language change the open hub is built again on the same page. */
    fun reloadIfNeeded() {
        if (panelOpen && rootView != null) {
            PanelController.navigateTo(currentPage, null)
        }
    }

    /**
     * Local ADB is authorised: the launcher's own nav bar replaces the car maker's and the nav
     * bar accessibility service is switched on.
     */
    fun applyAdbSetupDefaults() {
        val context: Context = activity.applicationContext
        activity.prefs().edit().putBoolean("oem_navbar_enabled", false).apply()
        AccessibilityEnabler.enable(context)
        LauncherSystemBars.refreshNavBarState(context)
    }

    /** The desktop that hosts the hub. */
    val host: MainActivity get() = activity

    // More guard flags, raised while the hub itself changes the control they name.
    var active = false
    var busy2 = false
    var cardVisible2 = false
    var cardsLocked = false
    var checkedSyncing = false
    var dialogVisible = false
    var dirty = false
    var drawPending = false
    var enabledState = false
    var evStateChecked = false
    var flag0 = false
    var fullColorBound = false
    var handleEnabled = false
    var hasAnimations = false
    var hubLoaded = false
    var hubTipShown = false
    var locationEnabled = false
    var suppressLocationListener = false
    var updatingHaloSwitch = false
    var updatingSpectrumFollowSwitch = false
    var updatingSwc360Switch = false

    /** The page action that runs while a section loads; cleared when it is done. */
    var activeAction: Any? = null

    /** The dialog the hub shows on top of its page, if any. */
    var activeDialog: Any? = null

    /** The page whose ADB status rows wait for the authorisation result. */
    var contentView: View? = null

    /** The page that waits for its ADB status to be read. */
    var pendingView: View? = null

    /** Index of the latest time request; an older request's answer is dropped. */
    var endTimeIndex = 0
    var pendingRequest: Any? = null

    /** Bumped by each phone-state request, so the callbacks of an earlier one are ignored. */
    var expectedRequestCode = 0

    /** Time of the last accepted default-home chooser click (800 ms debounce). */
    var lastClickTime = 0L

    /** The language chosen on the language page, waiting to be applied. */
    var mode: AppContextHolder? = null

    var onTimeChanged: Any? = null

    /** Runs once the hub's dialog has closed. */
    var pendingCallback: Any? = null

    /** Applies the chosen language 700 ms after the hint shows. */
    val broadcastReceiverB: Runnable = DesktopStatusTask(1, this)

    /** The wallpaper controller, which the hub pages share. */
    val settingsProvider: () -> Any? = { activity.wallpaperController }

    /** The desktop appearance controller. */
    val adbSetupProvider: () -> Any? = { activity.appearanceController }

    /** The equalizer page, built on first use. */
    val hubFiveHandler: Lazy<Any?> = lazy { SettingsLambda(9, this).invoke() }

    private val navPanel by lazy { SettingsLambda(5, this).invoke() as NavPanel }
    private val cyneTorPanel by lazy { SettingsLambda(8, this).invoke() as CyneTorPanel }
    private val gearVoiceUi by lazy { SettingsLambda(14, this).invoke() as GearVoiceSettingsUi }

    /** The nav-button page: button slots and their sounds. */
    fun getSettingsStore(): NavPanel = navPanel

    /** The door and trunk warning page. */
    fun getAppearanceStore(): CyneTorPanel = cyneTorPanel

    /** The gear-voice page. */
    @JvmName("gearVoicePage")
    fun getGearVoiceUi(): GearVoiceSettingsUi = gearVoiceUi

    fun isDialogShowing(): Boolean = isShowing()

    /** Closes the hub. */
    fun dismissDialog() {
        PanelController.hidePanel(false)
    }

    /** Picks [language] on the language page: the hub closes, a hint shows, then it applies. */
    @JvmName("chooseMode")
    fun setMode(language: AppContextHolder) {
        mode = language
        activity.mainHandler.post(DesktopStatusTask(0, this))
    }

    /** Closes the hub before a language change rebuilds the desktop. */
    fun release2() {
        activity.mainHandler.removeCallbacks(broadcastReceiverB)
        PanelController.hidePanel(true)
    }

    fun runPendingCallback() {
        val callback = pendingCallback ?: return
        pendingCallback = null
        when (callback) {
            is Runnable -> callback.run()
            is Function0<*> -> callback.invoke()
        }
    }

    fun hideKeyboard(view: View?) {
        val target = view ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(target.windowToken, 0)
        target.clearFocus()
    }

    /** Opens this app's system settings page, where a permission asked too often is granted. */
    fun openAppSettings() {
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** The clock option rows: the choice is stored and the desktop clock lays itself out again. */
    fun setClockAlignRight(detail: View, root: View, alignRight: Boolean) {
        activity.prefs().edit().putBoolean("desktop_clock_align_right", alignRight).apply()
        activity.desktopClock.refreshLayout()
    }

    fun setClock24Hour(detail: View, root: View, use24Hour: Boolean) {
        activity.prefs().edit().putBoolean("desktop_clock_24_hour", use24Hour).apply()
        activity.desktopClock.refreshLayout()
    }

    // ---- permissions ----

    private fun deniedOf(result: Map<String, Boolean>): List<String> = result.filterValues { !it }.keys.toList()

    private fun register(onResult: (List<String>) -> Unit): ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            LauncherHelper.mediaPending = false
            onResult(deniedOf(result))
        }

    /** Location for the traffic-light overlay, asked again after the first refusal. */
    val launcherPermissionResult: ActivityResultLauncher<Array<String>> = register { denied ->
        if (denied.isEmpty()) handleLocationPermissionResult() else trafficLightEnableRequested = false
    }

    /** Location asked again for a running traffic-light overlay. */
    val permissionLauncher: ActivityResultLauncher<Array<String>> = register { denied ->
        if (denied.isEmpty() && TrafficLightController.isActive(activity)) TrafficLightController.activate(activity)
    }

    /** Location and microphone for the permission cards. */
    val permissionLauncher2: ActivityResultLauncher<Array<String>> = register { refreshCards() }

    /** Background location for the permission cards. */
    val permissionLauncher3: ActivityResultLauncher<Array<String>> = register { refreshCards() }

    /** One permission asked again after its list came back refused; the cards show the outcome. */
    val settingsLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            LauncherHelper.mediaPending = false
            refreshCards()
        }

    /** The permissions and the callback of the permission walk [requestMissingPermissions] started last. */
    private var permissionWanted: List<String> = emptyList()
    private var permissionDone: ((Any?) -> Any?)? = null

    /**
     * Walks [tips] from [index]: a tip that covers a permission still missing, and that the
     * system would explain first, is shown as a prompt (OK, or open the app settings); each
     * answer walks on. When no tip is left, the callback of the walk gets the permissions that
     * are still missing. [pending] names the permissions (or tips) the walk started with.
     */
    @Suppress("UNCHECKED_CAST")
    fun requestMissingPermissions(pending: List<*>, tips: List<*>, index: Int, onDone: Function1<*, *>) {
        if (index == 0 || permissionDone == null) {
            permissionDone = onDone as (Any?) -> Any?
            permissionWanted = pending.flatMap { entry ->
                when (entry) {
                    is PermissionTipSpec -> entry.permissions
                    is String -> listOf(entry)
                    else -> emptyList()
                }
            }.distinct()
        }
        val missing = permissionWanted.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        val prefs = activity.launcherPrefs()
        val allTips = tips.filterIsInstance<PermissionTipSpec>()
        for (i in index until allTips.size) {
            val tip = allTips[i]
            if (prefs.getBoolean(tip.prefsKey, false)) continue
            if (tip.permissions.none { it in missing }) continue
            if (!activity.shouldShowRequestPermissionRationale(tip.rationalePermission)) continue
            val pendingTips = allTips.filter { other -> other.permissions.any { it in missing } }.toMutableList()
            val related = ArrayList(allTips.filter { other -> other.permissions.any { it in tip.permissions } })
            val next: (Boolean) -> Unit = { }
            val shown = DialogHelper.showDialog(
                activity,
                activity.getString(tip.titleRes),
                activity.getString(tip.messageRes),
                positiveText = activity.getString(R.string.confirm_ok),
                positiveListener = TipConfirmClickListener(this, tip, pendingTips, related, allTips, i, next),
                negativeText = activity.getString(tip.openSettingsRes),
                negativeListener = PendingTipClickListener(this, pendingTips, related, allTips, i, next),
            )
            if (shown != null) return
        }
        val done = permissionDone
        permissionDone = null
        permissionWanted = emptyList()
        done?.invoke(missing)
    }

    /** Permission cards show what is granted: the open page is built again after a request. */
    fun refreshCards() {
        reloadIfNeeded()
    }

    fun requestRecordAudio() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            refreshCards()
            return
        }
        LauncherHelper.mediaPending = true
        permissionLauncher2.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
    }

    /** Asks for background location (API 29 on) once foreground location is held. */
    fun requestBackgroundLocation(force: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        if (!force && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        LauncherHelper.mediaPending = true
        permissionLauncher3.launch(arrayOf(permission))
    }

    fun requestLocationAccess() {
        SettingsLambda(17, this).invoke()
    }

    /** Fine location came back: a waiting traffic-light enable goes on. */
    fun handleLocationPermissionResult() {
        SettingsLambda(2, this).invoke()
    }

    /** The traffic-light switch was turned on: it goes on once fine location is held. */
    fun activateNavService() {
        trafficLightEnableRequested = true
        SettingsLambda(2, this).invoke()
    }

    /** The hub is built again, so it shows settings changed behind it. */
    fun reloadSettings() {
        reloadIfNeeded()
    }

    fun enableTrafficLight() {
        trafficLightEnableRequested = false
        TrafficLightController.setActive(activity, true)
        TrafficLightController.activate(activity)
    }


    /** The wallpaper import dialog, once storage access is held. */
    fun showImportDialog() {
        (settingsProvider() as DynamicWallpaperController).onImportClick()
    }

    /** The font browser that the font row opened last. */
    var fontDialog: FileImportController? = null

    /**
     * The font row: a browser of the storage roots and their font files, built like the wallpaper
     * manage dialog; the picked file is imported off the main thread (DispatchTask 3).
     */
    fun showFontDialog() {
        fontDialog?.dismissDialog()
        val controller = FileImportController(activity) { file -> activity.backgroundExecutor.execute(app.launcher.ui.DispatchTask(this, 3, file)) }
        fontDialog = controller
        controller.selection = null
        controller.rootsTitle = R.string.font_import_title
        val content = activity.layoutInflater.inflate(R.layout.dialog_wallpaper_manage, null)
        controller.bindViews(content, FileListAdapter(LauncherBiFunction(0, controller), JourneyUiCallback(19, controller))) { PickerClickListener(controller, it) }
        val dialog = DialogHelper.showContentDialog(activity, activity.getString(R.string.font_import_title), content) ?: return
        controller.dialog = dialog
        dialog.dismissListener = DismissListener(controller, 0, dialog)
        controller.loadRoots()
    }

    /** After the custom font changed, the hub's texts take the current font. */
    fun applyCustomFont(root: View?) {
        root?.let { CustomFontManager.applyFontOnMainThread(it) }
    }

    /** A short toast of string [resId], formatted with [args]. */
    fun toast(resId: Int, vararg args: Any?) {
        ToastHelper.show(activity, activity.getString(resId, *args), false)
    }

    /** The nav bar's home button choice changed: the nav bar is drawn again. */
    fun refreshNavHomeState() {
        LauncherHelper.requestNavRefresh()
    }

    // ---- hub pages ----

    /** The page layout of [type]; null for the pages that the hub's main list shows. */
    private fun pageTab(type: HubType): TabSpec? = when (type) {
        HubType.Language -> TabSpec(R.layout.hub_page_language)
        HubType.Extras -> TabSpec(R.layout.hub_page_extras)
        HubType.Theme -> TabSpec(R.layout.hub_page_theme)
        HubType.Donate -> TabSpec(R.layout.hub_page_donate)
        else -> null
    }

    /** [type] has a page of its own. */
    fun isItemVisible(type: HubType): Boolean = pageTab(type) != null

    /**
     * Shows page [type] in hub [root]: a page with its own layout is inflated off the main thread
     * into the page frame; the others show the main list, scrolled to the top when [scroll].
     */
    fun showPage(root: View, type: HubType, currentThemeItem: Boolean, scroll: Boolean) {
        currentPage = type
        activeRoot = root
        targetPage = null
        val container = root.findViewById<FrameLayout>(R.id.settings_page_frame)
        val tab = pageTab(type)
        if (tab == null || container == null) {
            container?.removeAllViews()
            container?.visibility = View.GONE
            shownPage = null
            val list = root.findViewById<android.widget.ScrollView>(R.id.settings_scroll_root) ?: return
            list.visibility = View.VISIBLE
            if (scroll) list.scrollTo(0, 0)
            return
        }
        BackgroundExecutors.primaryExecutor.execute(ViewInflateRunnable2(this, tab, container, root, type))
    }

    /** Back from a section to page [type]. */
    fun applyCardSection(type: HubType, root: View) {
        showPage(root, type, type == HubType.Theme, false)
    }

    /**
     * The layout of page [resolved] was inflated ([loaded], or null when that failed): it fills the
     * page frame and its rows are bound, unless the hub moved on meanwhile.
     */
    fun finishPageLoadFor(root: View, container: FrameLayout, tab: TabSpec?, resolved: HubType, loaded: View?) {
        if (!activity.isUiActive() || rootView !== root || currentPage != resolved || tab == null) return
        val page = loaded ?: runCatching { createThemedInflater(activity).inflate(tab.layoutRes, container, false) }.getOrNull() ?: return
        container.removeAllViews()
        container.addView(page)
        shownPage = null
        showSectionFrame(root, container)
        SettingsTheme.applyPanelTheme(activity, page)
        when (resolved) {
            HubType.Language -> {
                page.findViewById<TextView>(R.id.settings_fullscreen_title)?.setText(R.string.hub_language_title)
                page.findViewById<View>(R.id.hub_language_zh)?.setOnClickListener(SettingsClickListener(5, this))
                page.findViewById<View>(R.id.hub_language_en)?.setOnClickListener(SettingsClickListener(6, this))
                page.findViewById<View>(R.id.hub_language_ar)?.setOnClickListener(SettingsClickListener(7, this))
                page.findViewById<View>(R.id.hub_language_system)?.setOnClickListener(SettingsClickListener(8, this))
            }
            HubType.Extras -> {
                page.findViewById<TextView>(R.id.settings_fullscreen_title)?.setText(R.string.pip_theme_extras)
                page.findViewById<View>(R.id.hub_extras_battery)?.setOnClickListener { SettingsPanelAction(this, root, 22).invoke() }
                page.findViewById<View>(R.id.hub_extras_equalizer)?.setOnClickListener { SettingsPanelAction(this, root, 25).invoke() }
                page.findViewById<View>(R.id.hub_extras_lyric)?.setOnClickListener { SettingsPanelAction(this, root, 29).invoke() }
            }
            HubType.Theme -> {
                page.findViewById<TextView>(R.id.settings_fullscreen_title)?.setText(R.string.hub_card_theme)
                bindSwitches(page, true)
                page.findViewById<View>(R.id.hub_theme_schedule_start)?.setOnClickListener(SettingsClickListener(14, this))
                page.findViewById<View>(R.id.hub_theme_schedule_end)?.setOnClickListener(SettingsClickListener(15, this))
                page.findViewById<View>(R.id.hub_theme_wallpaper)?.setOnClickListener(SettingsClickListener(11, this))
                bindCertificateRow(page)
                page.findViewById<View>(R.id.row_custom_font)?.setOnClickListener { showFontDialog() }
            }
            HubType.Donate -> {
                page.findViewById<TextView>(R.id.settings_fullscreen_title)?.setText(R.string.hub_card_donate)
                bindHubOne(page)
                bindMembershipPage(page)
            }
            else -> {}
        }
    }

    // ---- sections loaded into the hub's page frame ----

    /** The hub root whose section loads or shows. */
    var activeRoot: View? = null

    /** The section shown in [activeRoot], and the one asked for last. */
    var shownPage: OverlayTarget? = null
    var targetPage: OverlayTarget? = null

    fun isPanelVisible(): Boolean = isShowing()

    /**
     * Loads section [target] into the page frame of [root]: the layout is inflated off the main
     * thread, then [onLoaded] fills it. A section already shown is filled again at once.
     */
    fun loadSectionView(root: View, target: OverlayTarget, onLoaded: () -> Any?) {
        val container = root.findViewById<FrameLayout>(R.id.settings_page_frame) ?: return
        activeRoot = root
        targetPage = target
        activeAction = onLoaded
        if (shownPage === target && container.childCount > 0) {
            showSectionFrame(root, container)
            onLoaded()
            return
        }
        BackgroundExecutors.primaryExecutor.execute(ViewInflateRunnable(this, target, container, root))
    }

    /**
     * The layout of [page] was inflated ([loaded], or null when that failed): it replaces the
     * frame's content and the waiting fill step runs, unless the hub moved on meanwhile.
     */
    fun finishPageLoad(root: View, container: FrameLayout, page: OverlayTarget, loaded: View?) {
        if (!activity.isUiActive() || activeRoot !== root || targetPage !== page) return
        val view = loaded ?: runCatching { createThemedInflater(activity).inflate(page.layoutRes, container, false) }.getOrNull() ?: return
        container.removeAllViews()
        container.addView(view)
        shownPage = page
        showSectionFrame(root, container)
        SettingsTheme.applyPanelTheme(activity, view)
        val fill = activeAction
        if (fill is Function0<*>) fill.invoke()
    }

    private fun showSectionFrame(root: View, container: FrameLayout) {
        root.findViewById<View>(R.id.settings_scroll_root)?.visibility = View.GONE
        container.visibility = View.VISIBLE
    }

    // ---- ADB status rows ----

    /** The value text of row [rowId] under [root]. */
    fun findValueText(root: View, rowId: Int): TextView? = root.findViewById(rowId)

    fun findText(root: View, id: Int): TextView? = root.findViewById(id)

    /** The switch of row [rowId]; a detached switch when the page does not hold the row. */
    fun findSwitchOrDefault(root: View, rowId: Int): ToggleSwitch =
        findSwitchView(root, rowId) ?: ToggleSwitch(activity, null)

    /** Shows whether local ADB is authorised in the ADB status row. */
    fun refreshAdbStatus(root: View) {
        val authorized = BootCoordinator.hasAdbAccess(activity)
        findValueText(root, R.id.adb_status_value)?.setText(if (authorized) R.string.adb_status_on else R.string.adb_status_off)
    }

    /**
     * While an ADB request runs the status row says it is loading ([defaultMessageRes], or the
     * plain loading text); hiding it puts the status back.
     */
    fun setLoadingRow(root: View, show: Boolean, defaultMessageRes: Int?) {
        contentView = if (show) root else contentView
        val value = findValueText(root, R.id.adb_status_value) ?: return
        if (show) {
            value.setText(defaultMessageRes ?: R.string.desk_panel_status_loading)
        } else {
            refreshAdbStatus(root)
        }
    }

    // ---- nav-bar spectrum (needs the microphone) ----

    /** Bumped by each spectrum request, so the answer to an earlier one is dropped. */
    var generation = 0

    /** The spectrum waits for the microphone permission. */
    var awaitingPermissionResult = false

    /** Asks the system for one permission; the spectrum request uses it. */
    val dialogLauncher = PermissionAsker()

    inner class PermissionAsker {
        private val launcher: ActivityResultLauncher<String> =
            activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                LauncherHelper.mediaPending = false
                if (!awaitingPermissionResult) return@registerForActivityResult
                if (granted) {
                    refreshVelnoVik()
                } else {
                    resetPending()
                    setNavBarSpectrumChecked(false)
                }
            }

        fun requestPermission(permission: String) {
            launcher.launch(permission)
        }
    }

    /** The spectrum switch was turned on: it starts once the microphone is granted. */
    fun enableNavBarSpectrum() {
        generation++
        awaitingPermissionResult = true
        requestMissingPermissions(listOf(Manifest.permission.RECORD_AUDIO), emptyList<Any>(), 0, app.localmusic.ActionLambda(generation, this))
    }

    /** The spectrum switch was turned off: a pending microphone request no longer counts, and the nav bar drops its spectrum. */
    fun stopNavBarSpectrum() {
        generation++
        awaitingPermissionResult = false
        LauncherHelper.onNavBarSpectrumChanged()
    }

    fun resetPending() {
        awaitingPermissionResult = false
    }

    /** The microphone is held: the spectrum is switched on and the nav bar builds it. */
    fun refreshVelnoVik() {
        awaitingPermissionResult = false
        activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("nav_bar_spectrum_enabled", true).apply()
        LauncherHelper.onNavBarSpectrumChanged()
        setNavBarSpectrumChecked(true)
    }

    /** Sets the spectrum switch without running its listener. */
    fun setNavBarSpectrumChecked(checked: Boolean) {
        val root = rootView ?: return
        val toggle = findSwitchView(root, R.id.media_island_info) ?: return
        autoBrightnessEnabled = true
        toggle.isChecked = checked
        autoBrightnessEnabled = false
    }

    // ---- default home ----

    /** True when this launcher is the default home, which the OEM-desktop boot option needs. */
    fun enableDefaultHome(): Boolean = DefaultHomeChecker.isDefaultHome(activity)

    /** Offers the default-home chooser. */
    fun showDefaultHomeHint() {
        DialogHelper.showDialog(
            activity,
            activity.getString(R.string.default_home_reset_title),
            activity.getString(R.string.default_home_reset_message),
            positiveText = activity.getString(R.string.confirm_ok),
            positiveListener = DialogInterface.OnClickListener { _, _ -> DesktopStatusTask(2, this).run() },
            negativeText = activity.getString(R.string.cancel),
        )
    }

    // ---- runtime permissions of the permission cards ----

    /**
     * The permission card of [permission] was tapped: granted already ([openedAlready]) opens the
     * app settings; else the rationale tip of [spec] shows first where the system wants one, then
     * the permission is asked.
     */
    fun requestPermissionWithRationale(permission: String, openedAlready: Boolean, spec: PermissionTipSpec) {
        if (openedAlready) {
            openAppSettings()
            return
        }
        requestMissingPermissions(listOf(permission), listOf(spec), 0, { denied: Any? ->
            if ((denied as List<*>).isEmpty()) {
                refreshCards()
            } else {
                LauncherHelper.mediaPending = true
                permissionLauncher2.launch(arrayOf(permission))
            }
        })
    }

    /**
     * Location for the traffic-light overlay: held already runs [onGranted]; else fine and coarse
     * location are asked and [onAsked] runs.
     */
    fun requireLocationPermission(onGranted: () -> Any?, onAsked: () -> Any?) {
        val fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (fine) {
            onGranted()
            return
        }
        LauncherHelper.mediaPending = true
        permissionLauncher2.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        onAsked()
    }

    /** Phone state for the status bar's signal items. */
    fun requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            refreshCards()
            return
        }
        LauncherHelper.mediaPending = true
        permissionLauncher2.launch(arrayOf(Manifest.permission.READ_PHONE_STATE))
    }

    // ---- LAN file receive ----

    /** The LAN file-receive panel, which the sound pickers use to take files. */
    val receivePanel: ReceivePanelController by lazy { SettingsLambda(11, this).invoke() as ReceivePanelController }

    /** The receive page takes the page frame, then the panel paints it from the receiver's state. */
    fun openFileReceive(root: View) {
        loadSectionView(root, OverlayTarget.FILE_RECEIVE) { receivePanel.bindView(root) }
    }

    fun updateStatusText(root: View) {
        receivePanel.updateStatusText(root, LauncherHelper.isReceiverRunning(activity))
    }

    /** Closing the hub while LAN uploads run: the receive panel asks before it stops them. */
    fun transferGuard(): TransferGuard = TransferGuard(this)

    class TransferGuard(private val owner: DeskPanelController) {
        fun confirmExit(rootView: View, isDirectory: Boolean, onConfirmed: () -> Unit) {
            owner.receivePanel.handleOpenAction(rootView, isDirectory, onConfirmed)
        }
    }

    // ---- pay packages ----

    /** The pay-package request in flight; null lets a new tap start one. */
    var payPackagesRequest: Any? = null

    /** The membership rail shows its normal state again after a failed request. */
    fun restoreRail(railView: View) {
        railView.isEnabled = true
        railView.alpha = 1f
    }

    // ---- membership page (Donate): activation code, trial, pay packages, status ----

    /** Set while an activation code is being sent (AppActivateDialogListener). */
    val activationSubmitting = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * The Donate page: its status lines are read off the main thread and the membership is
     * refreshed from the server; its rows ask for an activation code, start a trial, offer the
     * pay packages, check the status again and ask the server online.
     */
    fun bindMembershipPage(page: View) {
        val line = { id: Int -> page.findViewById<TextView>(id) }
        BackgroundExecutors.secondaryExecutor.execute(MultiModeTask(this, line(R.id.tv_status), line(R.id.tv_sn), line(R.id.tv_vin), line(R.id.tv_mac), line(R.id.tv_album), 1))
        app.apps.BackgroundRefresher.refreshAsync(activity) { _, _ -> if (activity.isAlive()) bindHubOne(page) }
        updateLastSyncTime(page)
        page.findViewById<View>(R.id.member_activate)?.setOnClickListener { showActivationCodeDialog(it) }
        page.findViewById<View>(R.id.member_trial)?.setOnClickListener { app.apps.MembershipPrompter.startTrialInBackground(activity) { } }
        page.findViewById<View>(R.id.member_buy)?.setOnClickListener { requestPayPackages(it) }
        page.findViewById<View>(R.id.member_refresh)?.setOnClickListener {
            BackgroundExecutors.secondaryExecutor.execute(DeferredStatusTask(false, this) { })
        }
        page.findViewById<View>(R.id.member_sync)?.setOnClickListener {
            PopupController.showPromptDialog(activity, activity.getString(R.string.membership_sync), activity.getString(R.string.membership_sync_message),
                level = AlertLevel.INFO, positiveText = activity.getString(R.string.membership_sync), positiveListener = DialogActionListener(this, page, 1),
                negativeText = activity.getString(R.string.cancel))
        }
    }

    /** The activation dialog: the code field's code is sent by AppActivateDialogListener, which keeps the dialog until it succeeds. */
    fun showActivationCodeDialog(railView: View) {
        val input = android.widget.EditText(activity)
        input.setHint(R.string.activation_code_hint)
        input.setSingleLine()
        PopupController.showPromptDialog(activity, activity.getString(R.string.membership_activation_title), contentView = input, level = AlertLevel.INFO,
            positiveText = activity.getString(R.string.membership_activate),
            positiveListener = AppActivateDialogListener(input, this, activationSubmitting, railView, ++endTimeIndex),
            negativeText = activity.getString(R.string.cancel), contentIsInteractive = true, dismissOnPositive = false)
    }

    /** The pay packages are fetched off the main thread, then offered in the package dialog (TaskRunnable kind 7). */
    fun requestPayPackages(railView: View) {
        payPackagesRequest = railView
        BackgroundExecutors.primaryExecutor.execute {
            val result = runCatching { LicenseManager.requestPayPackages(activity) }.getOrNull()
            handler.post(app.localmusic.TaskRunnable(this, result, activity.getString(R.string.pay_packages_fetch_failed), railView, 7))
        }
    }

    // ---- membership ----

    /** The latest pay order; it is checked again before a new order is made. */
    var payOrderNo: String? = null

    /** Re-checks the order while its QR dialog shows. */
    var pendingTimeout: Runnable? = null

    /** Re-checks the order after its QR dialog closed unpaid, until the order expires. */
    var hideRunnable: Runnable? = null

    /**
     * The hub's pay screen asks for an order of [pkg] paid by [payType]: off the main thread the
     * last order is checked first, else a new order is made and its QR code shown.
     */
    fun createPayOrder(railView: View, pkg: PayPackage, payType: Int) {
        if (cancelled) return
        cancelled = true
        BackgroundExecutors.primaryExecutor.execute(DispatchTask(payType, payOrderNo, this, pkg, railView, 9))
    }

    /** Shows the QR code of [order]; the order is re-checked while it shows and after it closes. */
    fun showPayQr(railView: View, pkg: PayPackage, order: PayCreateResult) {
        payOrderNo = order.outTradeNo
        changedThisPass = false
        cancelPendingTimeout()
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
        val context = activity
        val size = context.resources.getDimensionPixelSize(R.dimen.qr_code_size_portrait)
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.gravity = Gravity.CENTER_HORIZONTAL
        val qrView = ImageView(context)
        content.addView(qrView, LinearLayout.LayoutParams(size, size))
        val statusText = TextView(context)
        statusText.gravity = Gravity.CENTER
        content.addView(statusText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val handle = kotlin.jvm.internal.Ref.ObjectRef<ActiveSession?>()
        val queryBusy = kotlin.jvm.internal.Ref.BooleanRef()
        val orderExpired = kotlin.jvm.internal.Ref.BooleanRef()
        val query = DialogInterface.OnClickListener { dialog, which ->
            OrderConfirmListener(handle, queryBusy, orderExpired, statusText, this, railView, order,
                handle.element?.rootView ?: content, pkg).onClick(dialog, which)
        }
        val dialog = PopupController.showPromptDialog(
            activity,
            title = order.packageTitle ?: pkg.title ?: pkg.code,
            message = context.getString(R.string.pay_qr_message, order.amountYuan ?: order.listPriceYuan, order.payHint),
            contentView = content,
            level = AlertLevel.INFO,
            positiveText = context.getString(R.string.order_query),
            positiveListener = query,
            negativeText = context.getString(R.string.membership_close),
            dismissOnPositive = false,
        ) ?: return
        handle.element = dialog
        dialog.onDismiss = DismissCallback(this, railView, order, 1)
        BackgroundExecutors.secondaryExecutor.execute(DispatchTask(size, order, this, qrView, statusText, 10))
        val expiresAt = if (order.expireMinutes > 0) System.currentTimeMillis() + order.expireMinutes * 60_000L else Long.MAX_VALUE
        val autoCheck = object : Runnable {
            override fun run() {
                if (!dialog.isOpen()) return
                if (System.currentTimeMillis() >= expiresAt) {
                    orderExpired.element = true
                    statusText.setTextColor(ORDER_FAIL_COLOR)
                    statusText.text = context.getString(R.string.order_expired)
                    return
                }
                if (!queryBusy.element) pollResultCache(railView, dialog, order.outTradeNo, statusText, false, ORDER_FAIL_COLOR) { }
                handler.postDelayed(this, ORDER_POLL_MS)
            }
        }
        pendingTimeout = autoCheck
        handler.postDelayed(autoCheck, ORDER_POLL_MS)
    }

    /**
     * Asks the payment server off the main thread whether [orderNo] is paid. Only the server's
     * paid answer counts: then the membership is read again and [session] closes. A [manual]
     * query that finds the order unpaid says so in [statusText], in [failColor]. [onResult] gets
     * the answer on the main thread.
     */
    fun pollResultCache(
        railView: View,
        session: ActiveSession?,
        orderNo: String,
        statusText: TextView?,
        manual: Boolean,
        failColor: Int,
        onResult: (Boolean) -> Unit
    ) {
        val context: Context = activity
        BackgroundExecutors.secondaryExecutor.execute {
            val paid = runCatching { LicenseManager.checkOrderPaid(context, orderNo).second }.getOrDefault(false)
            if (paid && !LicenseManager.isAppUnlocked(context)) {
                runCatching { HeartbeatManager.fetchHeartbeat(context) }
            }
            handler.post {
                if (paid) {
                    onOrderPaid(session)
                } else if (manual && session?.isOpen() != false) {
                    statusText?.setTextColor(failColor)
                    statusText?.text = context.getString(R.string.order_not_paid)
                }
                onResult(paid)
            }
        }
    }

    /** The server answered the order paid: the QR dialog closes and the hub shows the membership again. */
    fun onOrderPaid(session: ActiveSession?) {
        changedThisPass = true
        payOrderNo = null
        cancelPendingTimeout()
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
        session?.dismiss()
        if (activity.isAlive()) ToastHelper.showResource(activity, false, R.string.order_paid)
        reloadIfNeeded()
    }

    fun cancelPendingTimeout() {
        pendingTimeout?.let { handler.removeCallbacks(it) }
        pendingTimeout = null
    }

    /** The QR dialog closed unpaid: [orderNo] is checked again now and then until it expires. */
    fun scheduleTimedAction(railView: View, orderNo: String, expireMinutes: Int) {
        hideRunnable?.let { handler.removeCallbacks(it) }
        val expiresAt = System.currentTimeMillis() + (if (expireMinutes > 0) expireMinutes else 5) * 60_000L
        val check = object : Runnable {
            override fun run() {
                if (hideRunnable !== this) return
                if (System.currentTimeMillis() >= expiresAt) {
                    hideRunnable = null
                    return
                }
                pollResultCache(railView, null, orderNo, null, false, ORDER_FAIL_COLOR) { }
                handler.postDelayed(this, ORDER_RECHECK_MS)
            }
        }
        hideRunnable = check
        handler.postDelayed(check, ORDER_RECHECK_MS)
    }


    /**
     * The status-bar cover row: its switch shows whether the cover is on (the cover needs the
     * accessibility service), and the status-bar item section shows only while it is.
     */
    fun bindStatusBarRow(root: View) {
        val enabled = StatusBarCover.isCoverEnabledPref(activity) &&
            LauncherNavBarAccessibilityService.instance != null
        findSwitchView(root, R.id.menu_crop_enabled)?.let {
            ignoreCoverChange = true
            it.isChecked = enabled
            ignoreCoverChange = false
        }
        root.findViewById<View>(R.id.status_bar_item_grid)?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * The powertrain (hybrid or EV) changed: the status items it hides are drawn dimmed again and
     * the desktop-card rows re-read whether the engine card shows.
     */
    fun updateEvState(root: View) {
        setupStatusBarSection(root)
        bindFeatureCheckboxes(root)
    }

    /** Fills the status-bar item section with the status items and their chosen visibility. */
    fun setupStatusBarSection(root: View) {
        StatusItemBinder.bindItemGrid(
            R.string.status_bar_name, BarType.STATUS_BAR, activity, root, null, StatusItemBinder.statusItems
        )
    }

    /** The cover was just switched on: the status bar is covered per the current policy. */
    fun applyStatusBarCover() {
        StatusBarCover.applyPolicy(activity)
    }

    /**
     * The desktop-card rows: each switch shows whether its card is on the desktop; a change is
     * saved and the desktop laid out again.
     */
    fun bindFeatureCheckboxes(root: View) {
        for (card in DesktopCardVisibility.list) {
            val toggle = findSwitchView(root, card.rowId) ?: continue
            checkedSyncing = true
            toggle.isChecked = DesktopCardVisibility.isVisible(activity, card.type)
            checkedSyncing = false
            toggle.setOnCheckedChangeListener { _, isChecked ->
                if (!checkedSyncing) {
                    DesktopCardVisibility.setVisible(activity, card, isChecked)
                    refreshDesktopCards(root)
                }
            }
        }
    }

    /** The desktop shows the cards as the rows under [root] now have them. */
    fun refreshDesktopCards(root: View) {
        activity.appearanceController?.layoutDesktop()
    }

    /** The karaoke row of the lyric page: its switch shows and sets the karaoke highlight. */
    fun bindSwitchState(root: View) {
        val toggle = findSwitchView(root, R.id.lyric_option_karaoke) ?: return
        checkedSyncing = true
        toggle.isChecked = LyricWindowController.isKaraokeEnabled(activity)
        checkedSyncing = false
        CheckBoxHelper.bindCheckListener(toggle, SettingToggleListener(this, root, 5))
    }

    /** The outline row of the lyric page: its switch shows and sets the outlined lyric text. */
    fun bindOutlinedText(root: View) {
        val toggle = findSwitchView(root, R.id.settings_toggle_outline_stroke) ?: return
        hubSelected = true
        toggle.isChecked = LyricCipher.outlineEnabled
        hubSelected = false
        CheckBoxHelper.bindCheckListener(toggle, SettingToggleListener(this, root, 4))
    }

    /** The nav-bar row: its switch shows whether the launcher's own nav bar cover is on. */
    fun bindNavBarSwitch(root: View) {
        val toggle = findSwitchView(root, R.id.settingNavBar) ?: return
        clickable = true
        toggle.isChecked = CoverUtils.isEnabled(activity)
        clickable = false
    }


    // ── Page binders called by the hub's listeners ──────────────────────────────────────────

    private fun prefs() = activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)

    private fun setRowSummary(root: View, rowId: Int, text: CharSequence) {
        val row = root.findViewById<View>(rowId) ?: return
        (row.findViewById<TextView>(R.id.option_summary) ?: row.findViewById(android.R.id.summary) ?: row as? TextView)?.text = text
    }

    private fun syncSwitch(root: View, rowId: Int, checked: Boolean) {
        val toggle = findSwitchView(root, rowId) ?: return
        checkedSyncing = true
        toggle.isChecked = checked
        checkedSyncing = false
    }

    /** The lyric-cache row shows how long fetched lyrics are kept. */
    fun updateLyricCacheSummary(view: View) {
        val label = activity.getString(LyricWindowController.getCacheLevelLabel(LyricWindowController.getCacheLevel(activity)))
        val target = view as? TextView ?: view.findViewById(R.id.lyric_cache_summary) ?: return
        target.text = label
    }

    /** The steering-wheel page: how many keys carry an action. */
    fun refreshCountLabel(view: View) {
        val target = view as? TextView ?: view.findViewById(R.id.count_label) ?: return
        target.text = SwcControl.countMappedKeys(activity).toString()
    }

    /** The steering-wheel page: one row per bindable key with its action; a tap picks another. */
    fun buildThemeList(root: View) {
        val list = root.findViewById<ViewGroup>(R.id.swc_key_list) ?: return
        list.removeAllViews()
        for (key in SteeringWheelKey.listAssistKeysExcluded()) {
            val row = TextView(activity)
            row.text = activity.getString(key.labelRes) + " · " + activity.getString(SwcControl.getMapping(activity, key).labelRes)
            row.setPadding(0, DialogHelper.dpToPx(activity, 12), 0, DialogHelper.dpToPx(activity, 12))
            row.setOnClickListener(KeyClickListener(this, root, key, 0))
            list.addView(row)
        }
    }

    /** Offers the actions for [key]; the chosen one is stored by [onHotkeySelected]. */
    fun showThemePicker(root: View, key: SteeringWheelKey) {
        val dialogRef = kotlin.jvm.internal.Ref.ObjectRef<AppDialog>()
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        val current = SwcControl.getMapping(activity, key)
        for (action in SteeringWheelAction.values()) {
            val option = TextView(activity)
            option.text = activity.getString(action.labelRes)
            option.isSelected = action == current
            option.setPadding(0, DialogHelper.dpToPx(activity, 12), 0, DialogHelper.dpToPx(activity, 12))
            val confirm = DialogConfirmListener(this, key, action, root, dialogRef)
            option.setOnClickListener { dialogRef.element?.let { d -> confirm.onClick(d, 0) } }
            content.addView(option)
        }
        DialogHelper.showContentDialog(activity, activity.getString(key.labelRes), content)?.let { dialogRef.element = it }
    }

    /** The spectrum style tabs: the tab tagged with the stored style is selected. */
    fun updateTabStates(view: View) {
        val style = NavBarSpectrumPrefs.getSpectrumStyle(activity)
        val group = view as? ViewGroup ?: return
        for (i in 0 until group.childCount) {
            val tab = group.getChildAt(i)
            tab.isSelected = tab.tag == style || tab.tag == style.value
        }
    }

    /** The theme mode [mode] is applied to the desktop: night state, then colours. */
    fun applyThemeMode(mode: Int, refreshWallpaper: Boolean) {
        prefs().edit().putInt("theme_mode", mode).apply()
        LauncherUtils.getPrefs(activity).edit().remove("desktop_is_night").apply()
        syncDesktopNightMode(activity)
        // The follow-system and timed monitors turn themselves on or off by the stored mode.
        ThemeSystem.setEnabled(activity, false)
        ThemeSchedule.setEnabled(activity, false)
        syncCarScreen()
        AppCompatDelegate.setDefaultNightMode(
            if (activity.isNightMode()) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
        activity.appearanceController?.applyAppearance(true, refreshWallpaper, true)
        rootView?.let { syncThemeSwitches(it) }
    }

    /** The Theme page chose [mode]: it is stored, and the latest choice is applied (TaskRunnable kind 8). */
    fun chooseThemeMode(mode: Int) {
        prefs().edit().putInt("theme_mode", mode).apply()
        val apply = Ref.ObjectRef<Runnable>()
        apply.element = TaskRunnable(mode, this, apply, 8)
        pendingCallback = apply.element
        activity.mainHandler.post(apply.element)
    }

    /** The car's screen mode follows the theme while its switch is on, else gets its own back. */
    private fun syncCarScreen() {
        if (ThemeCarScreen.isCarScreenThemeEnabled(activity)) ThemeCarScreen.syncFromThemeMode(activity)
        else ThemeCarScreen.restoreSavedStyle(activity)
    }

    /** The Theme page's switches show the stored mode. */
    fun syncThemeSwitches(root: View) {
        val mode = prefs().getInt("theme_mode", -1)
        syncSwitch(root, R.id.row_theme_dark, activity.isNightMode())
        syncSwitch(root, R.id.row_theme_follow_system, mode != 1 && mode != 2 && mode != 100 && mode != 101)
        syncSwitch(root, R.id.row_theme_schedule, mode == 101)
        syncSwitch(root, R.id.row_theme_car_screen, ThemeCarScreen.isScheduleSyncEnabled(activity))
    }

    /** The Theme page: dark, follow-system, timed and car-screen switches; a switch turned off keeps the shown night state. */
    private fun bindThemeSwitches(root: View) {
        syncThemeSwitches(root)
        val fixed = { if (activity.isNightMode()) 2 else 1 }
        val modes = mapOf<Int, (Boolean) -> Int>(
            R.id.row_theme_dark to { on -> if (on) 2 else 1 },
            R.id.row_theme_follow_system to { on -> if (on) -1 else fixed() },
            R.id.row_theme_schedule to { on -> if (on) 101 else fixed() },
        )
        for ((rowId, modeFor) in modes) {
            findSwitchView(root, rowId)?.setOnCheckedChangeListener { _, on -> if (!checkedSyncing) chooseThemeMode(modeFor(on)) }
        }
        findSwitchView(root, R.id.row_theme_car_screen)?.setOnCheckedChangeListener { _, on ->
            if (!checkedSyncing) {
                prefs().edit().putBoolean("theme_schedule_sync_system", on).apply()
                syncCarScreen()
            }
        }
    }

    /** Puts [content] into the language page's [container] and shows it. */
    fun attachPanel(root: View, container: FrameLayout, content: View?) {
        container.removeAllViews()
        if (content != null) {
            (content.parent as? ViewGroup)?.removeView(content)
            container.addView(content)
            CustomFontManager.applyFontOnMainThread(content)
        }
        container.visibility = View.VISIBLE
        root.requestLayout()
    }

    /** The online check's row shows when the data was last synced. */
    fun updateLastSyncTime(anchor: View) {
        val text = anchor.findViewById<TextView>(R.id.tv_sync) ?: anchor as? TextView ?: return
        val time = prefs().getLong("member_last_sync_time", 0L)
        text.text = if (time <= 0L) "" else java.text.DateFormat.getDateTimeInstance().format(java.util.Date(time))
    }

    /** The boot-launch row: the chosen app's label and the switch. */
    fun bindBootLaunchApp(root: View) {
        val pkg = prefs().getString("boot_launch_app_package", null)
        val enabled = prefs().getBoolean("boot_launch_app_enabled", false)
        syncSwitch(root, R.id.row_boot_launch_app, enabled)
        root.findViewById<View>(R.id.row_boot_launch_app)?.findViewById<TextView>(android.R.id.title)?.setText(R.string.panel_boot_launch)
        val label = pkg?.let { runCatching { activity.packageManager.getApplicationLabel(activity.packageManager.getApplicationInfo(it, 0)) }.getOrNull() }
        setRowSummary(root, R.id.row_boot_launch_app, label ?: activity.getString(R.string.toast_select_boot_app_first))
        findSwitchView(root, R.id.row_boot_launch_app)?.let { CheckBoxHelper.bindCheckListener(it, SwitchListener(this, it, root, 2)) }
    }

    /** The OEM-desktop boot row: its switch shows whether the OEM desktop starts at boot. */
    fun bindBootLaunchOemDesktop(root: View) {
        syncSwitch(root, R.id.desktop_card_row_oem_desktop, DesktopWarmer.isEnabled(activity))
    }

    /** The OEM-desktop option is offered only where an OEM desktop exists. */
    fun bindOemDesktopOption(root: View) {
        val row = root.findViewById<View>(R.id.desktop_card_row_oem_desktop) ?: return
        row.visibility = if (DesktopWarmer.findOemDesktop(activity) != null) View.VISIBLE else View.GONE
        bindBootLaunchOemDesktop(root)
    }

    /** The clock page: each clock switch shows its stored value. */
    fun bindDesktopClockSettings(root: View) {
        val p = activity.prefs()
        val visible = p.getBoolean("desktop_clock_visible", true)
        syncSwitch(root, R.id.row_clock_visible, visible)
        syncSwitch(root, R.id.row_clock_date, p.getBoolean("desktop_clock_date_visible", true))
        syncSwitch(root, R.id.row_clock_lunar, p.getBoolean("desktop_clock_lunar_visible", true))
        syncSwitch(root, R.id.row_clock_align_right, p.getBoolean("desktop_clock_align_right", true))
        for (id in intArrayOf(R.id.row_clock_date, R.id.row_clock_lunar, R.id.row_clock_align_right)) {
            root.findViewById<View>(id)?.isEnabled = visible
        }
    }

    /** The clock row's summary: off, or which parts are shown. */
    fun updateClockSummary(root: View) {
        val p = activity.prefs()
        val parts = ArrayList<String>()
        if (!p.getBoolean("desktop_clock_visible", true)) {
            setRowSummary(root, R.id.row_clock_visible, activity.getString(R.string.off))
            return
        }
        parts.add(activity.getString(R.string.panel_desktop_clock))
        if (p.getBoolean("desktop_clock_date_visible", true)) parts.add(activity.getString(R.string.date))
        if (p.getBoolean("desktop_clock_lunar_visible", true)) parts.add(activity.getString(R.string.lunar))
        setRowSummary(root, R.id.row_clock_visible, parts.joinToString(" · "))
    }

    /** The custom nav bar is switched on or off; the rows and the item editor's grids follow. */
    fun setNavBarLightStyle(root: View, enabled: Boolean) {
        prefs().edit().putBoolean("nav_bar_cover_enabled", enabled).apply()
        NavBarBootCoordinator.syncNavBarState(activity)
        LauncherHelper.refreshNavBarService()
        bindNavBarSwitch(root)
        bindLightRow(root)
        bindNavBarButtons(root)
    }

    /** The nav-bar light-style row is usable only while the custom nav bar is on. */
    fun bindLightRow(root: View) {
        val row = root.findViewById<View>(R.id.row_nav_bar_light) ?: return
        row.isEnabled = CoverUtils.isEnabled(activity)
        row.alpha = if (row.isEnabled) 1f else 0.5f
        syncSwitch(root, R.id.row_nav_bar_light, CoverUtils.isLightNav(activity))
    }

    /** The gear-linked toggles follow the gear service state. */
    fun bindAuxToggle(root: View) {
        val on = GearboxStateStore.isOn(activity)
        syncSwitch(root, R.id.row_aux_toggle, on)
    }

    /** The gear-voice rows show what is announced. */
    fun updateGearVoiceRow(root: View) {
        syncSwitch(root, R.id.row_gear_voice_gear, GearVoiceModule.isGearAnnounceEnabled(activity))
        syncSwitch(root, R.id.row_gear_voice_park, GearVoiceModule.isParkAnnounceEnabled(activity))
        syncSwitch(root, R.id.row_gear_voice_avh, GearVoiceModule.isAvhAnnounceEnabled(activity))
    }

    /** The brightness rows: centre fade and automatic brightness. */
    fun updateBrightnessSection(root: View) {
        val allowed = StatusBarCover.isCoverAllowed(activity)
        pendingFlag = true
        findSwitchView(root, R.id.settingBrightnessAuto)?.setChecked(BrightnessController.isCenterFadeEnabled(activity))
        findSwitchView(root, R.id.row_center_fade)?.setChecked(BrightnessController.isCenterFadeEnabled(activity))
        pendingFlag = false
        root.findViewById<View>(R.id.row_center_fade)?.isEnabled = allowed
    }

    /** Opens the boot-app picker; the choice is stored by [BootAppSelectionCallback]. */
    fun startTask(root: View) {
        AppUtils.showAppPicker(activity, activity.getString(R.string.toast_select_boot_app_first), BootAppSelectionCallback(this, root, 1))
    }

    /** The voice-key climate-panel row. */
    fun bindSwcLongAcRow(root: View) {
        syncSwitch(root, R.id.row_swc_long_ac, SwcControl.isVoiceLongAcPanelEnabled(activity))
    }

    /** The wallpaper auto-switch row shows its interval. */
    fun setCountLabel(root: View, seconds: Int) {
        val text = root.findViewById<TextView>(R.id.wallpaper_auto_interval_value) ?: return
        text.text = if (seconds <= 0) activity.getString(R.string.off) else "${seconds}s"
    }

    /** The wallpaper switches show the stored values. */
    fun updateSwitchState(root: View) {
        val p = activity.prefs()
        syncSwitch(root, R.id.row_dynamic_wallpaper, p.getBoolean("dynamic_wallpaper_enabled", false))
        // The wallpaper switch listeners' guard flags: a synced row is neither stored nor applied.
        drawPending = true
        cardVisible2 = true
        syncSwitch(root, R.id.row_wallpaper_swipe, p.getBoolean("wallpaper_swipe_enabled", true))
        syncSwitch(root, R.id.row_video_wallpaper_auto, p.getBoolean("video_wallpaper_auto_enabled", false))
        drawPending = false
        cardVisible2 = false
    }

    /** The ADB page is refreshed after the connection changed. */
    fun refreshCurrentView() {
        val root = rootView ?: return
        refreshAdbStatus(root)
        showPage(root, currentPage, false, false)
    }

    /** The update row shows the installed version. */
    fun refreshUpdateItem(root: View) {
        val version = runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName }.getOrNull()
        setRowSummary(root, R.id.row_app_update, version ?: "")
    }

    /**
     * Gets a runtime permission through the local ADB shell: [grantCommands] gives the shell lines
     * for the context, [hasPermission] tells whether it is granted. [onGranted] or [onDenied] runs
     * on the UI thread afterwards; a denial explains [descRes].
     */
    fun requestPermissionThen(
        onAsk: () -> Any?,
        grantCommands: (Any?) -> Any?,
        hasPermission: (Any?) -> Any?,
        descRes: Int,
        label: String,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
    ) {
        if (hasPermission(activity) == true) {
            onGranted()
            return
        }
        onAsk()
        val app = activity.applicationContext
        BackgroundExecutors.secondaryExecutor.execute {
            val commands = (grantCommands(app) as? List<*>)?.map { it.toString() }.orEmpty()
            if (commands.isNotEmpty()) {
                val result = AdbExecutor.runShell(app.filesDir, AdbKeyProvider.nextId(), commands, 3000L, 10_000L)
                android.util.Log.i("DeskPanel", "grant $label ok=${result.isSuccess}")
            }
            val granted = hasPermission(app) == true
            handler.post {
                if (granted) {
                    onGranted()
                } else {
                    ToastHelper.show(activity, activity.getString(descRes), false)
                    onDenied()
                }
            }
        }
    }

    /** The latest about-notice request; older answers are dropped. */
    var lastSelectedIndex = 0

    /** Fetches the about notice off the UI thread; [bindNotice] shows it. */
    fun loadAboutNotice(root: View) {
        val card = root.findViewById<View>(R.id.settings_about_notice_panel) ?: return
        val requestId = ++lastSelectedIndex
        BackgroundExecutors.secondaryExecutor.execute(
            app.launcher.ui.DispatchTask(activity.applicationContext, 28, PickerResultCallback(this, card, requestId))
        )
    }

    /** Shows [notice] in the about card's web view; an empty notice hides the card. */
    fun bindNotice(card: View, notice: AppAboutNotice) {
        if (notice.html.isBlank()) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        val webView = noticeWebView(card) ?: return
        webView.loadDataWithBaseURL(null, notice.html, "text/html", "utf-8", null)
    }

    /** Links in the notice open outside; the card is re-measured once the page has loaded. */
    fun updateDockCardLink(card: View) {
        val webView = noticeWebView(card) ?: return
        webView.webViewClient = app.update.ExternalLinkClient(SettingsPanelAction(this, card, 0), activity)
    }

    private fun noticeWebView(card: View): android.webkit.WebView? {
        (card.getTag(R.id.settings_about_notice_panel) as? android.webkit.WebView)?.let { return it }
        val group = card as? ViewGroup ?: return null
        val webView = runCatching { android.webkit.WebView(activity) }.getOrNull() ?: return null
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        group.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        card.setTag(R.id.settings_about_notice_panel, webView)
        return webView
    }

    /** After the notice resized, the hub's scroll view keeps its position inside the content. */
    fun adjustScrollLayout(view: View) {
        val scroll = rootView?.findViewById<android.widget.ScrollView>(R.id.settings_scroll_root) ?: return
        scroll.requestLayout()
        scroll.post { scroll.scrollTo(0, minOf(scroll.scrollY, maxOf(0, (scroll.getChildAt(0)?.height ?: 0) - scroll.height))) }
        view.requestLayout()
    }

    /** The certificate (font) row shows whether a custom font is in use. */
    fun bindCertificateRow(root: View?) {
        val view = root ?: return
        setRowSummary(view, R.id.row_custom_font, CustomFontManager.getCustomFontDisplayName(activity) ?: activity.getString(R.string.off))
    }


    /** The settings card whose page is shown, and the cards whose controls are bound already. */
    var cardController: SettingsCard? = null
    val failedTypes = HashSet<SettingsCard>()

    /**
     * A card of the hub's main list was tapped: its page shows in the page frame (the card pages
     * are put there again when the frame holds another page) and its controls are bound once.
     */
    fun openCard(root: View, card: SettingsCard) {
        val frame = root.findViewById<FrameLayout>(R.id.settings_page_frame) ?: return
        cardController = card
        if (frame.findViewById<View>(card.pageId) == null) {
            frame.removeAllViews()
            shownPage = null
            failedTypes.clear()
            createThemedInflater(activity).inflate(R.layout.hub_card_pages, frame, true)
        }
        handler.post { PageViewSetup(this, card, root, { bindCardPage(root, card) }, 1).invoke() }
    }

    /**
     * The wallpaper card of the main list: the upload and dynamic switches, and the manage row,
     * which opens the manage dialog once storage access is held (else when the grant comes back).
     */
    fun bindWallpaperCard(root: View) {
        val wallpaper = settingsProvider() as DynamicWallpaperController
        root.findViewById<ToggleSwitch>(R.id.wallpaperUploadSwitch)?.let { it.setOnCheckedChangeListener(SwitchCheckListener(wallpaper, this, it, root, 0)) }
        root.findViewById<ToggleSwitch>(R.id.wallpaper_upload_close_toggle)?.let { it.setOnCheckedChangeListener(SwitchCheckListener(wallpaper, this, it, root, 1)) }
        findSwitchView(root, R.id.row_dynamic_wallpaper)?.let { it.setOnCheckedChangeListener(SwitchCheckListener(this, wallpaper, it, root)) }
        findSwitchView(root, R.id.row_wallpaper_swipe)?.setOnCheckedChangeListener(WallpaperSwitchListener(this, wallpaper, 0))
        findSwitchView(root, R.id.row_video_wallpaper_auto)?.setOnCheckedChangeListener(WallpaperSwitchListener(this, wallpaper, 2))
        // The auto-switch interval, 0 (off) to 300 s: stored, shown and rescheduled as it moves.
        root.findViewById<android.widget.SeekBar>(R.id.wallpaper_auto_interval_seek)?.let { seek ->
            seek.max = 300
            seek.progress = wallpaper.getAutoIntervalSec()
            seek.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: android.widget.SeekBar, value: Int, fromUser: Boolean) {
                    if (!fromUser) return
                    activity.prefs().edit().putInt("wallpaper_auto_interval_sec", value).commit()
                    setCountLabel(root, value)
                    wallpaper.scheduleAutoSwitch()
                }
                override fun onStartTrackingTouch(bar: android.widget.SeekBar) {}
                override fun onStopTrackingTouch(bar: android.widget.SeekBar) {}
            })
        }
        root.findViewById<View>(R.id.row_wallpaper_manage)?.setOnClickListener {
            activity.pendingManageDialog = true
            activity.pendingWallpaperAction = true
            if (wallpaper.requestStoragePermission()) {
                activity.pendingManageDialog = false
                activity.pendingWallpaperAction = false
                wallpaper.showManageDialog()
            }
        }
        updateSwitchState(root)
        setCountLabel(root, wallpaper.getAutoIntervalSec())
        wallpaper.refreshLater(root)
    }

    /** The about and permissions pages, which PageViewSetup leaves to the page's own step: their rows. */
    fun bindCardPage(root: View, card: SettingsCard) {
        when (card) {
            SettingsCard.ABOUT -> {
                bindAboutSection(root)
                loadAboutNotice(root)
                root.findViewById<View>(R.id.row_app_update)?.setOnClickListener(SettingsClickListener(0, this))
                root.findViewById<View>(R.id.hub_about_disclaimer)?.setOnClickListener(SettingsClickListener(9, this))
                root.findViewById<View>(R.id.hub_about_setup)?.setOnClickListener(SettingsClickListener(16, this))
                root.findViewById<View>(R.id.hub_about_app_start)?.setOnClickListener(SettingsClickListener(3, this))
                root.findViewById<View>(R.id.hub_about_rapid_mode)?.setOnClickListener(SettingsClickListener(4, this))
            }
            SettingsCard.PERMISSIONS -> {
                root.findViewById<View>(R.id.hub_permissions_request)?.setOnClickListener(SettingsClickListener(13, this))
                root.findViewById<View>(R.id.hub_permissions_nav_hide)?.setOnClickListener(SettingsClickListener(1, this))
                root.findViewById<View>(R.id.hub_permissions_nav_home)?.setOnClickListener(SettingsClickListener(2, this))
            }
            else -> {}
        }
    }

    /** Nav-bar page: its rows; the main switch turns the launcher's own nav bar on or off (SettingToggleListener kind 0). */
    fun bindNavButtons(root: View) {
        bindRow(root, R.id.settingNavBar, R.string.title_nav_bar, R.string.summary_nav_bar)
        bindRow(root, R.id.row_nav_bar_light, R.string.title_nav_bar_light, R.string.summary_nav_bar_light)
        bindRow(root, R.id.row_boot_launch_app, R.string.panel_boot_launch, R.string.toast_select_boot_app_first)
        bindNavBarSwitch(root)
        findSwitchView(root, R.id.settingNavBar)?.let { CheckBoxHelper.bindCheckListener(it, SettingToggleListener(this, root, 0)) }
        bindLightRow(root)
        bindBootLaunchApp(root)
    }

    /** Membership page: the member number and its state. */
    fun bindHubOne(root: View) {
        val memberNo = prefs().getString("member_no", null)
        setRowSummary(root, R.id.row_alipay_current, memberNo ?: "")
    }

    /** Membership page: the last sync of the membership state. */
    fun bindHubTwo(root: View) {
        updateLastSyncTime(root)
    }

    /** Desktop-cards page: the option rows open their dialogs. */
    fun bindOptionClicks(root: View) {
        root.findViewById<View>(R.id.row_clock_visible)?.setOnClickListener { showPage(root, HubType.GeneralHub, false, true) }
        bindFeatureCheckboxes(root)
    }

    /** Desktop-cards page: the switch rows and the opacity slider show their stored state. */
    fun bindSwitchRow(root: View) {
        bindDesktopClockSettings(root)
        for ((rowId, kind) in listOf(R.id.row_clock_visible to 1, R.id.row_clock_date to 2, R.id.row_clock_lunar to 3)) {
            findSwitchView(root, rowId)?.let { CheckBoxHelper.bindCheckListener(it, SettingToggleListener(this, root, kind)) }
        }
        initCardAlphaSlider(root)
        updateClockSummary(root)
    }

    /** Section page: the section frame is shown and the scroll list hidden. */
    fun prepareSectionPage(root: View) {
        root.findViewById<View>(R.id.settings_scroll_root)?.visibility = View.GONE
        root.findViewById<View>(R.id.section_container)?.visibility = View.VISIBLE
    }

    /** The controller that fills the section page: the status-bar item editor. */
    fun sectionController(): SectionController = sectionControllerInstance

    private val sectionControllerInstance = SectionController()

    inner class SectionController {
        private var attached: View? = null

        fun reset() {
            attached?.let { StatusItemBinder.clearScrollCallbacks(it) }
            attached = null
        }

        fun attach(container: View) {
            attached = container
            StatusItemBinder.bindItemGrid(
                R.string.status_bar_name, BarType.STATUS_BAR, activity, container, null, StatusItemBinder.statusItems
            )
        }
    }

    /** A title with the highlight (accent) colour. */
    fun setHighlightedTitle(title: TextView?, textRes: Int) {
        val view = title ?: return
        view.setText(textRes)
        view.setTextColor(SettingsTheme.accentColor(activity))
    }

    /** The version row shows the installed version. */
    fun bindVersionRow(root: View) = refreshUpdateItem(root)

    /** The nav-bar item rows show which items are on the bar. */
    fun refreshNavItems(root: View) {
        val count = root.findViewById<TextView>(R.id.count_label) ?: return
        count.text = StatusItemBinder.getSelectedCount(activity, BarType.NAV_BAR).toString()
    }

    /** The flag row: its switch shows whether the top flag is shown. */
    fun bindFlagRow(root: View) {
        syncSwitch(root, R.id.row_split_diff, prefs().getBoolean("top_flag_visible", false))
    }

    /** The nav-bar button rows: which buttons the bar carries. */
    fun bindNavBarButtons(root: View) {
        val grid = root.findViewById<View>(R.id.nav_bar_item_grid) ?: return
        StatusItemBinder.bindItemGrid(R.string.nav_bar_name, BarType.NAV_BAR, activity, grid, null, StatusItemBinder.navItems)
        // The bar's four app slots: a tap picks (or replaces) the slot's app, its toggle clears a
        // held slot or picks one for an empty slot.
        val slots = grid.findViewById<ViewGroup>(R.id.nav_bar_app_slots) ?: return
        for (index in 0 until minOf(4, slots.childCount)) {
            val slot = slots.getChildAt(index) as? ViewGroup ?: continue
            slot.setOnClickListener(NavBarToggleClickListener(activity, slots, index))
            (0 until slot.childCount).map { slot.getChildAt(it) }.lastOrNull { it is ImageButton }
                ?.setOnClickListener(NavBarToggleClickListener(activity, index, slots))
        }
        AppUtils.refreshShortcutViews(slots, activity)
    }

    /** The edge-pulse bar shows the stored strength. */
    fun refreshSeekBar(root: View) {
        root.findViewById<android.widget.SeekBar>(R.id.top_edge_pulse_seek)?.progress = prefs().getInt("top_edge_pulse", 50)
    }

    /** The status-bar alpha bar shows the stored alpha (20–100 %). */
    fun setStatusBarAlpha(root: View) {
        root.findViewById<android.widget.SeekBar>(R.id.status_bar_alpha_seek)?.progress = prefs().getInt("status_bar_alpha", 100).coerceIn(20, 100)
    }

    /** The spectrum rows: on/off and the nav-bar spectrum switch. */
    fun bindSpectrumControls(root: View) {
        setNavBarSpectrumChecked(prefs().getBoolean("nav_bar_spectrum_enabled", false))
        updateTabStates(root.findViewById(R.id.spectrum_style_tabs) ?: return)
    }

    /** The colour-alpha row shows its percentage. */
    fun showAlphaPercent(root: View) {
        val percent = prefs().getInt("dock_color_alpha", 100)
        setRowSummary(root, R.id.row_color_alpha, "$percent%")
    }

    /** The lyric window switch. */
    fun bindSpectrumSwitch(enabled: Boolean) {
        val root = rootView ?: return
        syncSwitch(root, R.id.lyric_window_switch, enabled)
    }

    /** The lyric window mode options: the stored display mode is selected. */
    fun bindWindowModeOptions() {
        val root = rootView ?: return
        val mode = LyricWindowController.getDisplayMode(activity)
        val group = root.findViewById<ViewGroup>(R.id.lyric_window_mode_group) ?: return
        for (i in 0 until group.childCount) group.getChildAt(i).isSelected = group.getChildAt(i).tag == mode.name
    }

    /** The lyric page's mode bar shows the stored lyric text size. */
    fun bindModeSeekRow(root: View) {
        root.findViewById<android.widget.SeekBar>(R.id.lyric_size_seek)?.progress = prefs().getInt("lyric_text_size", 24)
    }

    /** The lyric colour row shows the stored colour. */
    fun bindLyricColor(root: View) {
        val color = prefs().getInt("lyric_text_color", android.graphics.Color.WHITE)
        root.findViewById<View>(R.id.lyric_color_preview)?.setBackgroundColor(color)
    }

    /** The lyric cache row: its summary and whether clearing is offered. */
    fun refreshLyricCache(root: View) {
        updateLyricCacheSummary(root)
        root.findViewById<View>(R.id.hub_lyric_cache_clear)?.setOnClickListener(SettingsClickListener(10, this))
    }

    /** Clears the lyric cache after a confirmation; [RailUpdateTask] tells how many were removed. */
    fun showCacheDialog() {
        val root = rootView ?: return
        DialogHelper.showConfirmDialog(activity, activity.getString(R.string.lyric_cache_clearing), null, primaryAction = DialogInterface.OnClickListener { _, _ ->
            BackgroundExecutors.secondaryExecutor.execute {
                val count = runCatching { LyricsCache.clearCache(activity.applicationContext) }.getOrDefault(-1)
                handler.post(RailUpdateTask(this, count, root, 1))
            }
        })
    }

    /** The notice before turning on the vehicle features. */
    fun showWarningDialog() {
        DialogHelper.showAlert(activity, activity.getString(R.string.disclaimer_title), activity.getString(R.string.disclaimer_message))
    }

    /** The start ([start] true) or end time of the dark theme schedule is picked. */
    fun showThemeScheduleDialog(start: Boolean) {
        val key = if (start) "theme_schedule_dark_min" else "theme_schedule_light_min"
        val minutes = prefs().getInt(key, if (start) 18 * 60 else 7 * 60)
        // The picker is a window of the activity that hosts the hub, so it shows above the hub.
        android.app.TimePickerDialog(hubHost?.context ?: activity, { _, hour, minute ->
            prefs().edit().putInt(key, hour * 60 + minute).apply()
            ThemeSchedule.applySchedule(activity, "settings")
            rootView?.let { showPage(it, HubType.Theme, true, false) }
        }, minutes / 60, minutes % 60, true).show()
    }

    /** Leaves the open page for the hub list. */
    fun closeCurrentPage() {
        val root = rootView ?: return
        activeAction = null
        cardController = null
        root.findViewById<View>(R.id.settings_page_frame)?.visibility = View.GONE
        root.findViewById<View>(R.id.settings_scroll_root)?.visibility = View.VISIBLE
    }

    /** The traffic-light switch. */
    fun setTrafficLightChecked(checked: Boolean) {
        val root = rootView ?: return
        busy = true
        findSwitchView(root, R.id.row_traffic_light)?.isChecked = checked
        busy = false
    }

    /** The nav-bar page has been left: the bar takes the edited items. */
    fun onNavPanelDone(root: View) {
        LauncherHelper.requestNavRelayout()
        refreshNavItems(root)
    }

    /** The gear-voice page has been left. */
    fun onGearVoiceDone(root: View) {
        GearVoiceModule.applyFromPrefs(activity)
        updateGearVoiceRow(root)
    }

    /** Edited settings wait until the hub is shown and not busy. */
    fun canApplyPendingChanges(): Boolean = isShowing() && !busy && !inProgress

    fun applyPendingChanges() {
        val root = rootView ?: return
        showPage(root, currentPage, false, false)
    }

    /** Opens the battery extras through [action] on [root]. */
    fun showPanel(action: () -> Any?, root: View) {
        showPage(root, HubType.Extras, false, false)
        action()
    }

    /** The hub's first page. */
    fun openHubSettings(root: View) = showPage(root, HubType.BasicHub, false, true)

    fun openHub(root: View) = showPage(root, HubType.AdvancedHub, false, true)

    /** The app counts of the drawer row. */
    fun bindAppCounts(root: View) {
        val count = AppListHelper.loadEntries(activity).entries.size
        setRowSummary(root, R.id.row_app_count, count.toString())
    }

    fun updateCountText(root: View) = refreshCountLabel(root)

    /** The equalizer section's content view, inflated into the page frame when missing. */
    fun inflateSettingsLayout(root: View): View? {
        root.findViewById<View>(R.id.eq_content)?.let { return it }
        val frame = root.findViewById<FrameLayout>(R.id.settings_page_frame) ?: return null
        return runCatching { createThemedInflater(activity).inflate(R.layout.hub_section_extras_eq, frame, true) }.getOrNull()
            ?.findViewById(R.id.eq_content)
    }

    /** The orientation section's content, added to the page frame when missing. */
    fun inflateOrientationLayout(root: View) {
        if (root.findViewById<View>(R.id.orientation_content) != null) return
        val frame = root.findViewById<FrameLayout>(R.id.settings_page_frame) ?: return
        val content = LinearLayout(activity)
        content.id = R.id.orientation_content
        content.orientation = LinearLayout.VERTICAL
        val toggle = ToggleSwitch(activity)
        toggle.id = R.id.orientation_lock_switch
        toggle.setText(R.string.panel_orientation_lock)
        content.addView(toggle)
        frame.addView(content)
    }

    fun getOrientationLockPanel(): OrientationLockPanel = OrientationLockPanel()

    /** The orientation lock row: forced landscape on or off. */
    inner class OrientationLockPanel {
        fun bind(root: View) {
            val toggle = root.findViewById<ToggleSwitch>(R.id.orientation_lock_switch) ?: return
            toggle.isChecked = ForceLandscape.isForceLandscape(activity)
            toggle.setOnCheckedChangeListener { _, isChecked ->
                ForceLandscape.setForceLandscape(activity, isChecked)
                ForceLandscape.applyOrientation(activity)
            }
        }
    }

    /** The traffic-light overlay settings edited on the extras page are stored. */
    fun saveTrafficOverlaySettings() {
        TrafficLightController.applyState(activity)
    }

    /** The nav-bar spectrum switch is set without running its listener. */
    fun setSpectrumChecked(checked: Boolean) {
        setNavBarSpectrumChecked(checked)
    }

    /** The settings rows of [theme]'s page are bound. */
    fun bindSwitches(root: View, isTheme: Boolean) {
        if (isTheme) {
            bindThemeSwitches(root)
        }
        bindNavBarSwitch(root)
        bindStatusBarRow(root)
    }

    /** The boot-media source rows show the stored source. */
    fun refreshViews(root: View) {
        val source = prefs().getString("media_boot_source", null)
        setRowSummary(root, R.id.row_media_boot_source, source ?: "")
    }

    /** The desktop dock side options. */
    fun bindSideSelection(root: View, side: DockAlignment) {
        val group = root.findViewById<ViewGroup>(R.id.dock_side_group) ?: return
        for (i in 0 until group.childCount) group.getChildAt(i).isSelected = group.getChildAt(i).tag == side.name
    }

    /** The card alpha bar shows the stored card alpha. */
    fun initCardAlphaSlider(root: View) {
        root.findViewById<android.widget.SeekBar>(R.id.desktop_overlay_seek)?.progress = prefs().getInt("card_alpha_percent", 100)
    }

    /** After a payment check: the rail shows the unlocked state. */
    fun updateActionState(railView: View, dialog: AppDialog?, unlockedAfterPay: Boolean, textView: TextView?, textColor: Int, showMessage: Boolean) {
        if (showMessage && textView != null) {
            textView.setText(R.string.member_status_active)
            if (textColor != 0) textView.setTextColor(textColor)
        }
        if (unlockedAfterPay) dialog?.dismiss()
        restoreRail(railView)
    }


    /**
     * The membership rows: the state, the device id (SN), the member number, when it expires and
     * the server's message. A missing snapshot shows the state as off and clears the rest.
     */
    fun updateStatusText(
        tvStatus: TextView?,
        tvSn: TextView?,
        tvVin: TextView?,
        tvMac: TextView?,
        tvAlbum: TextView?,
        status: app.apps.MembershipSnapshot?,
    ) {
        tvStatus?.text = when {
            status == null -> activity.getString(R.string.off)
            status.active -> activity.getString(R.string.member_status_active)
            else -> status.status ?: activity.getString(R.string.off)
        }
        tvSn?.text = app.apps.DeviceIdentity.deviceId(activity) ?: ""
        tvVin?.text = status?.memberNo ?: ""
        tvMac?.text = status?.expiresAt ?: ""
        tvAlbum?.text = status?.message ?: ""
    }

    /** The membership rows are shown only where the server offers them. */
    fun applyRowVisibility(root: View) {
        val status = HeartbeatManager.readCachedStatus(activity)
        root.findViewById<View>(R.id.row_alipay_toggle)?.visibility =
            if (status?.membershipEnabled != false) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.row_alipay_panel)?.visibility =
            if (status?.scanPayEnabled != false) View.VISIBLE else View.GONE
    }


    /** A settings backup or restore is running (LauncherAction kind 4 clears it). */
    var backupInProgress = false

    /** The permission request the hub expects; LauncherAction kind 3 drops a request with another token. */
    var permissionRequestToken = 0

    /** The hub view is attached. */
    fun isAttached(): Boolean = rootView != null

    /** Asks for several runtime permissions at once; the permission cards follow the answer. */
    val permissionRequester = PermissionRequester()

    inner class PermissionRequester {
        private val launcher: ActivityResultLauncher<Array<String>> = register { refreshCards() }

        fun request(permissions: Array<String>) {
            LauncherHelper.mediaPending = true
            launcher.launch(permissions)
        }
    }

    /** Restored settings take effect: the hub rereads them and the desktop is redrawn. */
    fun reloadAfterRestore() {
        reloadSettings()
        activity.appearanceController?.applyAppearance(true, true, true)
    }

    /** The open page shows the current state again. */
    fun refresh() {
        val root = rootView ?: return
        showPage(root, currentPage, false, false)
    }

    /** The rows of the page under [root] become visible once it is bound. */
    fun showRows(root: View) = Companion.showRows(root)

    /** The about section: the installed version. */
    fun bindAboutSection(root: View) = refreshUpdateItem(root)


    /** The gear-voice page, whose file browsing waits for the storage permission. */
    fun browseView(): GearVoiceSettingsUi = gearVoiceUi

    /** The gear-voice file browser that the storage permission was asked for. */
    fun browseHelper(): app.launcher.task.DockCardController = gearVoiceUi.files

    /** The hub reloads its page once storage may be read ([loader]). */
    fun sourcePanel(): DeskPanelController = this
    val loader: DeskPanelController get() = this

    /** Files may be browsed: the launcher can read shared storage. */
    fun isBrowseAllowed(): Boolean = DialogHelper.hasFileAccess(activity) || DialogHelper.canAccessStorage(activity)

    companion object {
        private const val ORDER_POLL_MS = 3000L
        private const val ORDER_RECHECK_MS = 10_000L
        private const val ORDER_FAIL_COLOR = -4959479

        /** Hub pages that are shown again refresh with the current state. */
        @JvmStatic
        fun refreshState(panel: DeskPanelController?, hideStatusBar: Boolean, t: Int) {
            val owner = panel ?: return
            val root = owner.rootView ?: return
            if (!owner.isShowing()) return
            if (hideStatusBar) StatusBarCover.refresh(owner.activity)
            android.util.Log.d("DeskPanel", "refreshState reason=$t")
            owner.showPage(root, owner.currentPage, false, false)
        }

        /** The rows of a page become visible once it is bound. */
        fun showRows(root: View) {
            root.findViewById<View>(R.id.settings_page_frame)?.visibility = View.VISIBLE
        }

        /** The location permissions the traffic light needs. */
        @JvmStatic
        fun locationPermission(): PermissionTipSpec = PermissionTipSpec(
            "traffic_light_location_asked",
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            Manifest.permission.ACCESS_FINE_LOCATION,
            R.string.location_permission_needed,
            R.string.location_permission_needed,
            R.string.confirm_ok,
        )

        /** The foreground location the traffic light asks for first. */
        @JvmStatic
        fun foregroundLocationPermission(): PermissionTipSpec = locationPermission()

        /** Stores [action] for [key], closes the picker and refreshes the key list. */
        @JvmStatic
        fun onHotkeySelected(panel: DeskPanelController, key: SteeringWheelKey, action: SteeringWheelAction, root: View, dialog: kotlin.jvm.internal.Ref.ObjectRef<AppDialog>) {
            panel.prefs().edit().putString("swc_mapping_" + key.key, action.id).apply()
            dialog.element?.dismiss()
            panel.buildThemeList(root)
            panel.refreshCountLabel(root)
        }

        /** A media-source chip: its size, margin and padding, and whether it is the chosen one. */
        @JvmStatic
        fun styleCard(width: Int, height: Int, owner: DeskPanelController, margin: Int, padding: Int, strokeWidth: Int, card: com.google.android.material.card.MaterialCardView, selected: Boolean) {
            val params = (card.layoutParams as? ViewGroup.MarginLayoutParams) ?: ViewGroup.MarginLayoutParams(width, height)
            params.width = width
            params.height = height
            params.setMargins(margin, margin, margin, margin)
            card.layoutParams = params
            card.setContentPadding(padding, padding, padding, padding)
            card.strokeWidth = if (selected) strokeWidth else 0
            card.strokeColor = SettingsTheme.accentColor(owner.activity)
            card.isSelected = selected
        }

        /** The background-location tip of the permission cards; null below API 29. */
        @JvmStatic
        fun backgroundLocationPermission(): PermissionTipSpec? =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) null
            else PermissionTipSpec(
                "traffic_light_bg_location_asked",
                listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                R.string.location_permission_needed,
                R.string.location_permission_needed,
                R.string.confirm_ok,
            )

        /** The status-bar item section of the page under [root] is shown. */
        @JvmStatic
        fun isRowOneVisible(root: View): Boolean =
            root.findViewById<View>(R.id.status_bar_item_grid)?.visibility == View.VISIBLE

        /** The positive button of a hub dialog view. */
        @JvmStatic
        fun findButton(dialogView: View): TextView? = dialogView.findViewById(R.id.btn_positive)

        /**
         * Marks pay package [selected] in the package dialog: its card takes [selectedColor] and
         * shows its price, the others take [normalColor]; [balanceView] tells the chosen package.
         */
        @JvmStatic
        fun updatePayDaysSelection(
            packages: List<*>,
            selected: kotlin.jvm.internal.Ref.IntRef,
            balanceView: TextView?,
            panel: DeskPanelController,
            items: List<View>,
            selectedColor: Int,
            normalColor: Int
        ) {
            items.forEachIndexed { index, item ->
                val isSelected = index == selected.element
                item.isSelected = isSelected
                item.backgroundTintList = android.content.res.ColorStateList.valueOf(if (isSelected) selectedColor else normalColor)
                item.findViewById<View>(R.id.pay_days_price)?.visibility = if (isSelected) View.VISIBLE else View.GONE
            }
            val pkg = packages.getOrNull(selected.element) as? PayPackage
            balanceView?.text = pkg?.let { panel.activity.getString(R.string.pay_qr_message, it.priceYuan.orEmpty(), it.title ?: it.code) }.orEmpty()
        }

        /** A package card was tapped in the package dialog. */
        @JvmStatic
        fun onTimeChanged(
            packages: List<*>,
            selected: kotlin.jvm.internal.Ref.IntRef,
            balanceView: TextView?,
            panel: DeskPanelController,
            items: List<View>,
            selectedColor: Int,
            normalColor: Int
        ) = updatePayDaysSelection(packages, selected, balanceView, panel, items, selectedColor, normalColor)

        /** The query button of a pay QR dialog. */
        @JvmStatic
        fun findQueryButton(dialogView: View): View? = dialogView.findViewById(R.id.btn_positive)

        /** Restores the settings backup; the hub's restore offer and restore confirm start it. */
        @JvmStatic
        fun startSettingsRestore(owner: DeskPanelController) {
            if (owner.checking) return
            owner.checking = true
            val activity = owner.activity
            // The result is told and, once restored, the offer is marked done and the settings reload.
            SettingsBackup.restore(activity) { restored ->
                owner.checking = false
                LauncherAction(owner, null).invoke(restored)
            }
        }

        /** Shows an hour and minute pair as two-digit numbers. */
        @JvmStatic
        fun formatTime(
            hourView: TextView?,
            hour: kotlin.jvm.internal.Ref.IntRef,
            minuteView: TextView?,
            minute: kotlin.jvm.internal.Ref.IntRef
        ) {
            hourView?.text = String.format(java.util.Locale.US, "%02d", hour.element.mod(24))
            minuteView?.text = String.format(java.util.Locale.US, "%02d", minute.element.mod(60))
        }

        /** Gives [view] the size [width] x [height]. */
        @JvmStatic
        fun setHeightAndMargin(view: View, width: Int, height: Int) {
            val params = view.layoutParams ?: ViewGroup.LayoutParams(width, height)
            params.width = width
            params.height = height
            view.layoutParams = params
        }

        /** An inflater for hub pages, themed like the hub (night mode, orientation, the app's theme). */
        @JvmStatic
        fun createThemedInflater(context: Context): LayoutInflater =
            LayoutInflater.from(android.view.ContextThemeWrapper(SettingsTheme.createThemedContext(context), R.style.AppTheme))

        /** A hub dialog closed: it is no longer the active one, and [onDismiss] runs. */
        @JvmStatic
        fun onDialogDismissed(host: DeskPanelController, onDismiss: () -> Any?) {
            host.activeDialog = null
            onDismiss()
        }

        /**
         * Puts the hub into [host] of [panelActivity] on [type]; [onShown] runs once the hub view
         * is attached.
         */
        @JvmStatic
        fun showHub(
            controller: DeskPanelController,
            type: HubType,
            panelActivity: SettingsPanelActivity,
            host: ViewGroup,
            onShown: () -> Any?
        ) {
            controller.currentPage = type
            controller.panelOpen = true
            controller.hubHost = host
            controller.onHubShown = onShown
            BackgroundExecutors.primaryExecutor.execute(app.launcher.ui.DispatchTask(panelActivity, 4, controller))
        }
    }
}

typealias HubSettingsPanel = DeskPanelController
