/*
 * Collects the launcher-wide state and helpers that callers reach as LauncherHelper.x. Except for
 * the two flags declared here, the properties hold no state of their own. Each get and set passes
 * straight to a package-level variable, so a write through one name is seen by every other reader
 * of that variable. Most functions are one-line forwards, and several names share one target, so
 * changing that target changes every alias. Few members do more than forward: the wallpaper
 * picker, applyLegacyNavBar, syncSystemBars, getDividerColor, updateRowBounds and startReceiver.
 */
package app.boot

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.launcher.ui.HubSection
import app.settings.PanelController
import com.fenvevia.qiangu.launcher.AppListActivity
import com.fenvevia.qiangu.launcher.FileReceiveUploadService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.MusicAppPickerActivity
import com.fenvevia.qiangu.launcher.NavAppPickerActivity
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity
import app.music.CoverMeta
import java.io.File
import java.lang.ref.WeakReference

/**
 * The one object that callers reach as `LauncherHelper.x`. The work lives in the top-level
 * functions of LauncherHelper.kt; the members here forward to them under the names the callers use.
 */
object LauncherHelper {

    // ---- shared state ----

    var mainActivityRef: WeakReference<MainActivity>?
        get() = app.boot.mainActivityRef
        set(value) { app.boot.mainActivityRef = value }

    /**
     * This is a read-only view of the same reference as mainActivityRef. Replacing the reference
     * goes through mainActivityRef.
     */
    val activityRef: WeakReference<MainActivity>?
        get() = app.boot.mainActivityRef

    /**
     * PermissionFlags.requesting reads and writes this same package-level flag, so a change
     * through either name shows in both.
     */
    var mediaPending: Boolean
        get() = app.boot.mediaPending
        set(value) { app.boot.mediaPending = value }

    var navPending: Boolean
        get() = app.boot.navPending
        set(value) { app.boot.navPending = value }

    /**
     * This only stores and hands back the action. Nothing in this object invokes it.
     */
    var pendingAction: (() -> Any)?
        get() = app.boot.pendingAction
        set(value) { app.boot.pendingAction = value }

    /**
     * This reads and writes the package-level counter directly, with no bounds or reset applied
     * here.
     */
    var recycleCount: Int
        get() = app.boot.recycleCount
        set(value) { app.boot.recycleCount = value }

    /**
     * The value is read from referenceDensity on every access. There is no setter, so it changes
     * only when that variable does.
     */
    val cachedDensity: Float
        get() = referenceDensity

    /** Set while a storage-permission request is out, so the return to the desktop rechecks it. */
    @Volatile @JvmField var awaitingPermission = false

    /** The screen-adaptation line is logged once per process. */
    @JvmField var screenAdaptLogged = false

    // ---- the running desktop ----

    fun mainActivity(): MainActivity? = app.boot.mainActivityRef?.get()
    /**
     * getMainActivity, getActiveMainActivity and peekMainActivity all return the same thing as
     * mainActivity(). That is null when no reference was set or the activity was collected. None
     * of them checks isFinishing or isDestroyed, so callers that need a live activity must check
     * that themselves.
     */
    fun getMainActivity(): MainActivity? = mainActivity()
    fun getActiveMainActivity(): MainActivity? = mainActivity()
    fun peekMainActivity(): MainActivity? = mainActivity()

    fun refreshMainActivity(handler: Handler) = app.boot.refreshMainActivity(handler)
    fun isAppListShowing(): Boolean = app.boot.isAppListShowing
    fun visibleAppListActivity(): AppListActivity? = visibleAppList
    fun visibleNavAppPickerActivity(): NavAppPickerActivity? = visibleNavPicker
    fun visibleMusicAppPickerActivity(): MusicAppPickerActivity? = visibleMusicPicker
    fun visibleShortcutPickerActivity(): ShortcutPickerActivity? = visibleShortcutPicker
    /**
     * Both dismiss calls return the Boolean of the package-level function unchanged.
     */
    fun dismissNavPicker(launchImmediately: Boolean): Boolean = app.boot.dismissNavPicker(launchImmediately)
    fun dismissMusicPicker(launchImmediately: Boolean): Boolean = app.boot.dismissMusicPicker(launchImmediately)
    fun openAppList(context: Context, view: View?) = context.openAppList(view)
    fun openSettingsPanel(context: Context, view: View?) = context.openSettingsPanel(view)

    /** The wallpaper folder is the source of truth; its picker lives in the basic settings hub. */
    fun openSourceOfTruthWallpaperPicker(context: Context, view: View?) {
        // The picker is reached by opening the basic settings hub panel, anchored to the given
        // view.
        PanelController.openPanel(context, HubSection.BasicHub, view)
    }

    fun checkDefaultHome(context: Context, step: String) = context.checkDefaultHome(step)
    fun isNavigationPackage(packageName: String?): Boolean = app.boot.isNavigationPackage(packageName)
    fun isPackageInstalled(context: Context, packageName: String): Boolean = context.isPackageInstalled(packageName)
    fun launchUriInPackage(context: Context, uri: String, packageName: String): Boolean =
        context.launchUriInPackage(uri, packageName)
    /**
     * A fresh ArrayList is returned, so callers such as PermissionUtil.requestMissing can test it
     * for emptiness and convert it to an array.
     */
    fun getMissingPermissions(context: Context): ArrayList<String> = app.boot.getMissingPermissions(context)

    // ---- nav bar service requests ----

    fun isNavBarVisible(): Boolean = app.boot.isNavBarVisible
    fun requestNavReset() = app.boot.requestNavReset()
    fun requestNavRelayout() = app.boot.requestNavRelayout()
    fun requestNavRefresh() = app.boot.requestNavRefresh()
    fun requestNavClear() = app.boot.requestNavClear()
    fun requestNavUpdate() = app.boot.requestNavUpdate()
    fun requestNavSync() = app.boot.requestNavSync()
    fun requestNavDismiss() = app.boot.requestNavDismiss()
    /**
     * requestNavBarDismiss is an alias of requestNavDismiss. Both post the same request.
     */
    fun requestNavBarDismiss() = app.boot.requestNavDismiss()
    fun requestNavRecheck() = app.boot.requestNavRecheck()
    fun requestNavInit() = app.boot.requestNavInit()
    fun setNavPanelExpanded(expanded: Boolean) = app.boot.setNavPanelExpanded(expanded)

    /** Theme or appearance changed: the nav bar redraws its state and background. */
    fun refreshState() = app.boot.requestNavInit()
    /**
     * Like refreshState and NavBarBackground.update, this ends in requestNavInit.
     */
    fun refreshNavBarService() = app.boot.requestNavInit()

    /** The service re-reads its settings and rebuilds the nav bar. */
    fun resyncNavBarService() = app.boot.requestNavSync()
    /**
     * Both refreshNavBar overloads and resyncNavBarService end in requestNavSync. The activity
     * argument of the second overload is not used.
     */
    fun refreshNavBar() = app.boot.requestNavSync()
    fun refreshNavBar(activity: Activity) {
        app.boot.requestNavSync()
    }

    /** The spectrum switch changed: the nav bar starts or stops its spectrum. */
    fun onNavBarSpectrumChanged() = app.boot.requestNavRefresh()

    /** With the OEM nav bar in use, the launcher's own bar engine stops and the bar policy is reapplied. */
    fun applyLegacyNavBar(context: Context) {
        // Both calls below receive the application context, never the activity passed in.
        val appContext = context.applicationContext
        LauncherSystemBars.stopNavBarEngine(appContext)
        SystemBarPolicy.applyPolicyForApp(appContext)
    }

    fun syncSystemBars() {
        // The bar style is applied only to a desktop that is neither finishing nor destroyed.
        // Otherwise the call returns without effect.
        val activity: MainActivity = mainActivity()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        LauncherSystemBars.applySystemBarStyle(activity)
    }

    // ---- theme colours ----

    fun isNightMode(context: Context): Boolean = context.isNightMode()
    /**
     * isNight is an alias of isNightMode. isSystemNight instead reads the system's night state.
     */
    fun isNight(context: Context): Boolean = context.isNightMode()
    fun isSystemNight(context: Context): Boolean = context.isSystemNightMode
    fun themeMode(context: Context): Int = context.getThemeModePref()
    fun nightModeFor(context: Context, themeMode: Int): Int = context.resolveThemeVariant(themeMode)
    /**
     * updateThemeColors below is the same call under another name.
     */
    fun syncDesktopNightMode(context: Context) = app.boot.syncDesktopNightMode(context)

    /** Colours below follow the stored desktop night flag, so it is brought up to date first. */
    fun updateThemeColors(context: Context) = app.boot.syncDesktopNightMode(context)

    fun getThemeTextColor(context: Context): Int = context.themeTextColor
    fun getHintTextColor(context: Context): Int = context.hintTextColor
    fun getPrimaryTextColor(context: Context): Int = app.boot.getPrimaryTextColor(context)
    /**
     * primaryTextColor and getPrimaryTextColor return the same value.
     */
    fun primaryTextColor(context: Context): Int = app.boot.getPrimaryTextColor(context)
    fun secondaryTextColor(context: Context): Int = context.getDimmedTextColor()
    fun getTextColorOrNone(context: Context): Int = context.getTextColorOrNone()
    fun getCardBackgroundColor(context: Context): Int = context.getCardBackgroundColor()
    /**
     * cardBackgroundColor aliases getCardBackgroundColor. getPanelBackgroundColor, two lines down,
     * aliases getCardColor, which is a different source.
     */
    fun cardBackgroundColor(context: Context): Int = context.getCardBackgroundColor()
    fun getCardColor(context: Context): Int = context.getCardColor()
    fun getPanelBackgroundColor(context: Context): Int = context.getCardColor()
    /**
     * The divider colours are ARGB ints. Night uses white at alpha 0x33, about 20% opacity; day
     * uses black at alpha 0x22, about 13% opacity.
     */
    fun getDividerColor(context: Context): Int =
        if (context.isNightMode()) 0x33FFFFFF else 0x22000000

    // ---- sizes ----

    fun scaleDp(context: Context, dp: Float): Float = context.scaleDp(dp)
    /**
     * dp, dpToPx and scaleDp all give the same unrounded Float. A caller that needs whole pixels
     * must round it.
     */
    fun dp(context: Context, dp: Float): Float = context.scaleDp(dp)
    fun dpToPx(context: Context, dp: Float): Float = context.scaleDp(dp)
    /**
     * The Int overload widens dp to Float first, so dpToPx(ctx, 8) equals dpToPx(ctx, 8f).
     */
    fun dpToPx(context: Context, dp: Int): Float = context.scaleDp(dp.toFloat())
    fun scaleFontSize(context: Context, sp: Float): Float = context.scaleFontSize(sp)
    /**
     * spToPx is an alias of scaleFontSize.
     */
    fun spToPx(context: Context, sp: Float): Float = context.scaleFontSize(sp)
    fun setScaledTextSize(textView: TextView, baseSp: Float) = app.boot.setScaledTextSize(textView, baseSp)
    /**
     * setTextSizeSp and setScaledTextSize are the same call.
     */
    fun setTextSizeSp(textView: TextView, baseSp: Float) = app.boot.setScaledTextSize(textView, baseSp)
    fun getDimenPixelSize(context: Context, resId: Int): Int = context.getDimensionPixelSize(resId)
    /**
     * dimenPx aliases getDimenPixelSize.
     */
    fun dimenPx(context: Context, resId: Int): Int = context.getDimensionPixelSize(resId)
    /**
     * The resource id comes first here but becomes the receiver of the extension. Keep the
     * argument order when calling it.
     */
    fun applyTextSize(resId: Int, context: Context, textView: TextView) = resId.setTextSizeFromDimen(context, textView)
    fun initScreenDensity(context: Context) = context.initScreenDensity()
    /**
     * ensureInitialized is an alias of initScreenDensity.
     */
    fun ensureInitialized(context: Context) = context.initScreenDensity()
    fun getDisplayScale(context: Context): Float = getDensityScale(context)
    fun restoreTextSizes(view: View) = view.restoreTextSizes()
    fun disableFocusHighlight(view: View) = view.disableFocusHighlight()

    /** Drag-reorder rows take no focus highlight on their children. */
    fun prepareRow(row: View) = row.disableFocusHighlight()
    /**
     * prepareView does exactly what prepareRow does.
     */
    fun prepareView(view: View) = view.disableFocusHighlight()

    /** The row's margins changed: its outline and layout bounds are taken again. */
    fun updateRowBounds(row: View) {
        // invalidateOutline asks the view's outline provider for a new outline. Without it,
        // clipping and shadows keep the old bounds after the margins change.
        row.invalidateOutline()
        // requestLayout schedules a new measure and layout pass so the new margins take effect.
        row.requestLayout()
    }

    fun addSeekBarPadding(seekBar: SeekBar?) = app.boot.addSeekBarPadding(seekBar)
    fun clearFadingImage() = cleanupFadingView()
    /**
     * The stackBlur result is returned unchanged from the package-level function.
     */
    fun stackBlur(bitmap: Bitmap, radius: Int) = app.boot.stackBlur(bitmap, radius)

    // ---- music card ----

    fun resolveSource(
        track: DeskMediaPlaybackSnapshot,
        preferThirdParty: Boolean,
        musicAppConfig: CoverMeta,
        context: Context,
        vehicleRequested: Boolean,
        lastSource: MusicSource?,
    ): MusicSource = resolveMusicSource(track, preferThirdParty, musicAppConfig, context, vehicleRequested, lastSource)

    // ---- LAN file receive and wallpaper upload ----

    fun getFileReceiveDir(context: Context): File? = app.boot.getFileReceiveDir(context)
    /**
     * receiveDirectory is an alias of getFileReceiveDir.
     */
    fun receiveDirectory(context: Context): File? = app.boot.getFileReceiveDir(context)
    fun getWallpaperDir(context: Context): File? = app.boot.getWallpaperDir(context)
    fun listCacheFiles(context: Context): List<File> = app.boot.listCacheFiles(context)
    fun getAvailableStorageBytes(context: Context): Long = context.availableStorageBytes
    /**
     * The context may be null here and is passed on as is.
     */
    fun formatFileSize(context: Context?, bytes: Long): String = formatStorageSize(context, bytes)
    fun uniqueTargetFile(dir: File, originalName: String): File = resolveUniqueName(dir, originalName)
    fun uploadFileName(headers: Map<String, List<String>>): String = parseContentDispositionName(headers)
    fun getLocalIpAddress(context: Context): String? = context.getLocalIpAddress()

    /**
     * isReceiverRunning aliases isFileReceiveActive. isFileReceiveServiceRunning is a separate
     * check.
     */
    fun isFileReceiveActive(context: Context): Boolean = context.isFileReceiveActive()
    fun isFileReceiveServiceRunning(context: Context): Boolean = context.isFileReceiveServiceRunning()
    fun isReceiverRunning(context: Context): Boolean = context.isFileReceiveActive()
    fun stopFileReceive(context: Context) = context.stopFileReceive()
    /**
     * stopReceiver and stopFileReceive are the same call.
     */
    fun stopReceiver(context: Context) = context.stopFileReceive()

    /**
     * Starts the receive service in the foreground. The result is the started component, or null
     * when the start was refused.
     */
    fun startReceiver(context: Context): ComponentName? {
        // The running flag is set before the start attempt and cleared again below if the start
        // fails.
        context.setFileReceiveRunning(true)
        val intent = Intent(context, FileReceiveUploadService::class.java)
        // runCatching turns any exception from the start into null. On API 26 and later,
        // startForegroundService is the call a service must be started with from the background,
        // and that service must call startForeground soon after.
        val started = runCatching {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }.getOrNull()
        // A null result can come from a thrown exception or from a start that returned no
        // component. In both cases the flag is cleared.
        if (started == null) context.setFileReceiveRunning(false)
        return started
    }

    /** The receive switch went on: the running flag is stamped now, so the 5 s grace starts here. */
    fun notifyReceiveStarted(activity: MainActivity) = activity.setFileReceiveRunning(true)

    fun isWallpaperUploadActive(context: Context): Boolean = context.isWallpaperUploadActive()
    fun isWallpaperServiceRunning(context: Context): Boolean = context.isWallpaperServiceRunning()
    fun startWallpaperUpload(context: Context) = context.startWallpaperUpload()
    /**
     * The wallpaper upload calls forward to the matching Context extensions. Their results are
     * returned unchanged.
     */
    fun stopWallpaperUpload(context: Context) = context.stopWallpaperUpload()
}

/** Free bytes in the wallpaper folder's volume. */
fun getAvailableDataBytes(context: Context): Long = context.availableDataBytes
