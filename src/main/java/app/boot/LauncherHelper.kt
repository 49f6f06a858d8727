/*
 * Shared top-level helpers for the launcher, covering density and font scaling, theme and
 * night-mode resolution, permission checks with matching pm grant commands, and default-home
 * probing. They also post coded actions to the navigation-bar accessibility service, track the LAN
 * file-receive and wallpaper-upload services, and pick the music source, artwork and title.
 * Top-level vars carry the state: initScreenDensity fixes a reference density once,
 * getDensityScale prefers it, and scaleDp and scaleFontSize build on both. Service flags live in
 * launcher_prefs with an elapsed-realtime start stamp, so a just-started service counts as active
 * for 5 s before it shows among running services. The file ends with file-name cleanup, a stack
 * blur and a routine that draws the slice of a cover bitmap under a view.
 */
package app.boot

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import app.launcher.nav.NavAppPicker
import app.launcher.nav.NavBarItem
import app.launcher.nav.NavBarActionGate
import app.tasks.TaskRunner
import app.launcher.ui.DialogHelper
import app.launcher.ui.HubSection
import app.launcher.ui.MainActivityRunnable
import app.launcher.ui.PanelWarmer
import app.localmusic.BooleanStateRunnable
import app.boot.DeskMediaPlaybackSnapshot as MediaInfo
import app.boot.MediaCoverLoader as VehicleMediaController
import app.music.AppLabelFormatter
import app.music.CoverMeta
import app.music.MusicAppResolver
import app.music.MusicPickerLauncher
import app.music.MusicPlaybackState
import app.settings.PanelController
import app.statusbar.AttachRetryTask
import app.statusbar.StatusBarCover
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.AppListActivity
import com.fenvevia.qiangu.launcher.FileReceiveUploadService
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.MusicAppPickerActivity
import com.fenvevia.qiangu.launcher.NavAppPickerActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity
import com.fenvevia.qiangu.launcher.WallpaperUploadService
import java.io.File
import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLDecoder
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Volatile @JvmField var navPending = false
@Volatile @JvmField var mediaPending = false
/** Weak reference to the running [MainActivity]. */
@JvmField var mainActivityRef: WeakReference<MainActivity>? = null

/**
 * The image that is currently fading out. Only cleanupFadingView and fadeOutImage clear it, and
 * both of them recycle the view's bitmap.
 */
@JvmField var fadingView: ImageView? = null
/**
 * cleanupFadingView increments this count. A fade records the count when it starts, so
 * fadeOutImage can tell whether a cleanup ran after that and must then leave fadingView alone.
 */
@JvmField var recycleCount = 0
/**
 * A one-shot block. runPendingAction clears it before running it, and both fade cleanup paths call
 * runPendingAction first.
 */
@JvmField var pendingAction: (() -> Any)? = null

@Volatile @JvmField var pendingRefresh = false

/**
 * Zero means unset. initScreenDensity writes these once, and getDensityScale then prefers
 * referenceDensity over the live metrics, so scaled sizes keep using the first density that was
 * seen.
 */
@Volatile @JvmField var referenceDensity: Float = 0f
@Volatile @JvmField var referenceDpi: Int = 0


/**
 * True only when the service instance exists and its overlay reports itself shown; a null anywhere
 * in the chain gives false.
 */
val isNavBarVisible: Boolean
    get() {
        val svc = LauncherNavBarAccessibilityService.instance
        return svc?.navOverlay?.isOverlayShown() == true
    }

/**
 * Needs a live activity whose lifecycle is at least STARTED, so a started or resumed list counts
 * and a stopped one does not.
 */
val isAppListShowing: Boolean
    get() {
        val activity = AppListActivity.currentRef?.get()?.takeIf {
            !it.isFinishing && !it.isDestroyed
        }
        return activity != null && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

/**
 * Null or blank input gives false after trimming. Two entries match as substrings and the rest
 * must match exactly; any name containing the final substring also counts.
 */
fun isNavigationPackage(packageName: String?): Boolean {
    val pkg = packageName?.trim().orEmpty()
    if (pkg.isEmpty()) return false
    if (pkg.contains("com.autonavi.amapauto") ||
        pkg.contains("com.autonavi.amapautp") ||
        pkg == "com.baidu.mapauto" ||
        pkg == "com.autonavi.minimap" ||
        pkg == "com.fenvevia.automap" ||
        pkg == "com.fenvevia.naviauto" ||
        pkg == "com.baidu.BaiduMap" ||
        pkg == "com.baidu.naviauto" ||
        pkg == "com.fenvevia.launchermap") {
        return true
    }
    return pkg.contains("wecarnavi")
}

/**
 * getPackageInfo throws when the package is absent, and runCatching turns that or any other
 * failure into false.
 */
fun Context.isPackageInstalled(packageName: String): Boolean =
    runCatching { packageManager.getPackageInfo(packageName, 0); true }.getOrDefault(false)

/**
 * Pixels equal dp × density × screen tier factor. For example, 10 dp at density 1.5 gives 22.5 px
 * when sw ≥ 1024 (factor 1.5) and 15 px below that.
 */
fun Context.scaleDp(dp: Float): Float {
    val scaled = getDensityScale(this) * dp
    return getScreenScaleFactor(this) * scaled
}

/**
 * Same density scaling as scaleDp, without the screen-tier factor.
 */
fun Context.scaleDpDensityOnly(dp: Float): Float {
    return getDensityScale(this) * dp
}

/**
 * The size is set in raw pixels because scaleFontSize already applies fontScale, and an sp unit
 * would apply it a second time.
 */
fun setScaledTextSize(textView: TextView, baseSp: Float) {
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.context.scaleFontSize(baseSp))
}

fun Context.scaleFontSize(baseSp: Float): Float {
    // The 0.01 floor keeps a zero fontScale from shrinking text to nothing. For example, 16 sp at
    // density 2 and fontScale 1.1 on a sw < 1024 screen gives 16 × 2 × 1.1 = 35.2 px.
    val fontScale = resources.configuration.fontScale.coerceAtLeast(0.01f)
    val scaled = getDensityScale(this) * baseSp * fontScale
    return getScreenScaleFactor(this) * scaled
}


/**
 * Returns the missing permissions in a fixed order, which both command builders follow; an empty
 * list means every checked permission is granted. The capacity of 7 equals the most entries the
 * list can hold.
 */
fun getMissingPermissions(context: Context): ArrayList<String> {
    val appContext = context.applicationContext
    val missing = ArrayList<String>(7)

    // WRITE_SETTINGS is a special permission, so it is checked through Settings.System.canWrite
    // rather than checkSelfPermission.
    if (!Settings.System.canWrite(appContext)) {
        missing.add(Manifest.permission.WRITE_SETTINGS)
    }

    val pkg = appContext.packageName
    val pm = appContext.packageManager
    // MEDIA_CONTENT_CONTROL is checked twice, once through the package manager by package name and
    // once through checkSelfPermission; it is listed only when both checks report it as not
    // granted.
    val hasMediaSignature = pm.checkPermission("android.permission.MEDIA_CONTENT_CONTROL", pkg) ==
            PackageManager.PERMISSION_GRANTED
    if (!hasMediaSignature && ContextCompat.checkSelfPermission(appContext, "android.permission.MEDIA_CONTENT_CONTROL") !=
        PackageManager.PERMISSION_GRANTED) {
        missing.add("android.permission.MEDIA_CONTENT_CONTROL")
    }

    if (ContextCompat.checkSelfPermission(appContext.applicationContext, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED) {
        missing.add(Manifest.permission.RECORD_AUDIO)
    }

    if (ContextCompat.checkSelfPermission(appContext.applicationContext, Manifest.permission.READ_PHONE_STATE) !=
        PackageManager.PERMISSION_GRANTED) {
        missing.add(Manifest.permission.READ_PHONE_STATE)
    }

    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
        missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
        missing.add(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    // Background location exists only from API 29, so older devices never list it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
        missing.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    return missing
}


/**
 * Each command has the form "pm grant --user 0 <pkg> <perm> 2>&1". The stderr redirect puts error
 * text into the same output the caller reads. An empty result means every location permission is
 * already granted.
 */
fun buildLocationGrantCommands(context: Context): ArrayList<String> {
    val appContext = context.applicationContext
    val pkg = appContext.packageName
    val cmds = ArrayList<String>(3)
    getMissingPermissions(appContext).forEach { perm ->
        when (perm) {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                // only location permissions get a pm grant command here
                cmds.add("pm grant --user 0 $pkg $perm 2>&1")
            }
        }
    }
    return cmds
}

/**
 * Unlike buildLocationGrantCommands, this adds a grant line for every missing permission,
 * including WRITE_SETTINGS. AppLabelFormatter's support command comes first when that feature is
 * not yet supported.
 */
fun buildPermissionGrantCommands(context: Context): ArrayList<String> {
    val appContext = context.applicationContext
    val pkg = appContext.packageName
    val cmds = ArrayList<String>(6)

    if (!AppLabelFormatter.isSupported(appContext)) {
        cmds.add(AppLabelFormatter.supportCommand(appContext) + " 2>&1")
    }

    getMissingPermissions(appContext).forEach { perm ->
        cmds.add("pm grant --user 0 $pkg $perm 2>&1")
    }

    return cmds
}


/**
 * A stored desktop_is_night wins whenever the key exists; syncDesktopNightMode writes that key.
 * Without it, modes 1, 2, 100 and 101 read this context's configuration, and any other mode,
 * including the default -1, reads the system-wide one.
 */
fun Context.isNightMode(): Boolean {
    val desktopPrefs = LauncherUtils.getPrefs(this)
    if (desktopPrefs.contains("desktop_is_night")) {
        return desktopPrefs.getBoolean("desktop_is_night", false)
    }
    val themeMode = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        .getInt("theme_mode", -1)
    return when (themeMode) {
        2, 1, 100, 101 ->
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        else -> isSystemNightMode
    }
}

/**
 * With isDarkTheme true this resolves to getPrimaryTextColor, which is 0xFF222222 in that case;
 * otherwise the result is white.
 */
fun Context.getTextColorOrNone(): Int {
    return if (CardAppearance.isDarkTheme(this)) getPrimaryTextColor(this) else Color.WHITE
}

/**
 * The percentage is clamped to 0..100 and mapped to an alpha byte placed in the top 8 bits over
 * the chosen RGB. For example, 60 % gives 60 × 255 / 100 = 153 (0x99), so the result is 0x99F2EEE8
 * or 0x991A232E.
 */
fun Context.getCardBackgroundColor(): Int {
    val cardAlpha = CardAppearance.getAlphaPercent(this)
    val baseColor = if (CardAppearance.isDarkTheme(this)) 0xF2EEE8 else 0x1A232E
    return (baseColor and 0xffffff) or (cardAlpha.coerceIn(0, 100) * 255 / 100 shl 24)
}

/**
 * Same RGB as the primary text colour, at alpha 127, which is about half opacity.
 */
fun Context.getDimmedTextColor(): Int = getPrimaryTextColor(this).let { base ->
    Color.argb(127, Color.red(base), Color.green(base), Color.blue(base))
}

/**
 * Describes the resolved home activity as "package/ShortClass", or "?" when nothing resolves. It
 * probes or records the default-home wish when needed, then mirrors the fresh result into
 * launcher_prefs.
 */
fun Context.checkDefaultHome(step: String) {
    val context = applicationContext
    val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        .addCategory(Intent.CATEGORY_DEFAULT)
    val info = context.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
    val currentHome = if (info != null) {
        val activityInfo = info.activityInfo
        val homePackage = activityInfo?.packageName
        if (homePackage != null) {
            // substringAfterLast with the whole name as its default keeps an undotted name
            // unchanged; "a.b.HomeActivity" becomes "HomeActivity".
            val shortName = activityInfo.name?.let { it.substringAfterLast('.', it) } ?: "?"
            "$homePackage/$shortName"
        } else {
            "?"
        }
    } else {
        "?"
    }
    DefaultHomeChecker.isDefaultHome(context)
    val prefs = LauncherUtils.getPrefs(context)
    val userTapped = prefs.getBoolean("default_home_user_wanted", false)
    val switchState = prefs.getBoolean("default_home_switch_state", false)
    val isSelfHome = if (currentHome != "?" && currentHome.contains('/')) {
        currentHome.substringBefore('/') == context.packageName
    } else {
        false
    }
    // A resolver or chooser activity means no default home is set, so the probe below still runs
    // even if the package check matched.
    val lowerHome = currentHome.lowercase(Locale.ROOT)
    val hasResolverDialog = lowerHome.contains("resolveractivity") ||
        (lowerHome.contains("resolver") && lowerHome.contains("android"))

    // As written, this branch runs whenever this package is not the resolved home or the system
    // chooser resolved. It records the wish when DefaultHomeChecker already agrees, and otherwise
    // runs the helper's probe tagged with the step name.
    if (!isSelfHome && (userTapped || switchState) || hasResolverDialog || !isSelfHome) {
        val appContext = context.applicationContext
        if (DefaultHomeChecker.isDefaultHome(appContext)) {
            DefaultHomeHelper.markDefaultHomeWanted(appContext)
        } else {
            DefaultHomeHelper.checkDefaultHome(appContext, "probe:$step")
        }
    }

    // The status is re-read after any probe, and the switch state is written only when it differs,
    // so an unchanged value causes no prefs write.
    val freshIsSelf = DefaultHomeChecker.isDefaultHome(context)
    val appPrefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    if (freshIsSelf != appPrefs.getBoolean("default_home_switch_state", false)) {
        appPrefs.edit()
            .putBoolean("default_home_switch_state", freshIsSelf)
            .apply()
    }
}


/**
 * Each requestNav* helper posts a NavBarActionTask with its own action code to the accessibility
 * service's handler, so the work runs on that handler's thread. When no service instance exists,
 * the call does nothing.
 */
fun requestNavReset() {
    LauncherNavBarAccessibilityService.instance?.handler?.post(NavBarActionTask(17))
}

fun requestNavRelayout() {
    LauncherNavBarAccessibilityService.instance?.handler?.post(NavBarActionTask(15))
}

fun requestNavRefresh() {
    val svc = LauncherNavBarAccessibilityService.instance ?: return
    svc.handler.post(NavBarActionTask(7))
}

fun requestNavClear() {
    LauncherNavBarAccessibilityService.instance?.handler?.post(NavBarActionTask(12))
}

fun requestNavUpdate() {
    LauncherNavBarAccessibilityService.instance?.handler?.post(NavBarActionTask(6))
}

fun requestNavSync() {
    LauncherNavBarAccessibilityService.instance?.handler?.post(NavBarActionTask(21))
}

fun requestNavDismiss() {
    LauncherNavBarAccessibilityService.instance?.handler?.post(NavBarActionTask(20))
}

fun requestNavRecheck() {
    val svc = LauncherNavBarAccessibilityService.instance ?: return
    svc.handler.post(NavBarActionTask(11))
}

/**
 * When the caller is already on the handler's looper, this refreshes the overlay background at
 * once instead of posting, which avoids an extra queue hop.
 */
fun requestNavInit() {
    val svc = LauncherNavBarAccessibilityService.instance ?: return
    val h = svc.handler
    if (h.looper == Looper.myLooper()) {
        svc.navOverlay?.refreshBackgroundOnly()
    } else {
        h.post(NavBarActionTask(18))
    }
}

/**
 * Runs synchronously on the handler's own thread and posts from any other thread, so the task
 * always runs on that handler's looper.
 */
fun runNavActionNow() {
    val svc = LauncherNavBarAccessibilityService.instance ?: return
    val h = svc.handler
    val task = NavBarActionTask(19)
    if (h.looper == Looper.myLooper()) task.run() else h.post(task)
}

/**
 * Same rule as runNavActionNow, with a NavUpdateTask bound to the service and code 5.
 */
fun runNavStateNow() {
    val svc = LauncherNavBarAccessibilityService.instance ?: return
    val task = NavUpdateTask(svc, 5)
    if (svc.handler.looper == Looper.myLooper()) task.run() else svc.handler.post(task)
}

/**
 * Falls back to a main-looper handler when the service is absent. It dispatches with argument 0 at
 * once and again with argument 1 after 400 ms.
 */
fun postNavWithDelay() {
    val handler = LauncherNavBarAccessibilityService.instance?.handler ?: Handler(Looper.getMainLooper())
    handler.post(NavStateDispatchTask(handler, 0))
    handler.postDelayed(NavStateDispatchTask(handler, 1), 400L)
}

/**
 * Visible means an enable is in flight or the overlay is shown; applyServiceState then decides
 * what to do with that.
 */
fun updateNavBarState(context: Context) {
    val visible = NavBarBootCoordinator.isEnableInFlight() ||
        NavBarBootCoordinator.isEnableInFlight() ||
        isNavBarVisible
    applyServiceState(context, visible)
}

/**
 * The VIEW intent is restricted to the given package. An unresolved intent is only logged and the
 * start is still attempted. Analytics are flushed before the launch, and any exception from
 * startActivity yields false.
 */
fun Context.launchUriInPackage(uri: String, packageName: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        setPackage(packageName)
    }
    if (intent.resolveActivity(packageManager) == null) {
        Log.i("NavHomeCompany", "resolve null, try start anyway pkg=$packageName uri=$uri")
    }
    Analytics.flush()
    return runCatching { startActivity(intent); true }
        .getOrElse { error ->
            Log.w("NavHomeCompany", "start failed pkg=$packageName: ${error.message}")
            false
        }
}


/**
 * The dimension comes from orientation-aware resources and is rounded, with a floor of 1 px. For
 * example, 0.4 px rounds to 0 and is returned as 1.
 */
fun Context.getDimensionPixelSize(resId: Int): Int {
    val scaledPx = LauncherUtils.getOrientedResources(this, true).getDimension(resId).roundToInt()
    return scaledPx.coerceAtLeast(1)
}


/**
 * The receiver is a dimension resource id, and its pixel value is applied unchanged as a px text
 * size.
 */
fun Int.setTextSizeFromDimen(context: Context, targetView: TextView) {
    val spValue = LauncherUtils.getOrientedResources(context, true).getDimension(this)
    targetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, spValue)
}


/**
 * Recurses through every descendant, so one call on a root turns off the focus highlight for the
 * whole tree.
 */
fun View.disableFocusHighlight() {
    defaultFocusHighlightEnabled = false
    if (this is ViewGroup) {
        for (i in 0 until this.childCount) {
            this.getChildAt(i).disableFocusHighlight()
        }
    }
}

/**
 * Only TextViews that carry a Float under this tag are reset, to that stored pixel size; the walk
 * covers all descendants.
 */
fun View.restoreTextSizes() {
    if (this is TextView) {
        val orig = getTag(0x7f090504) as? Float
        if (orig != null) setTextSize(TypedValue.COMPLEX_UNIT_PX, orig)
    }
    if (this is ViewGroup) {
        for (i in 0 until childCount) getChildAt(i).restoreTextSizes()
    }
}

/**
 * Only texture or surface views that are VISIBLE are switched to INVISIBLE. Each one is recorded
 * with its old visibility so the caller can restore exactly those views, and views that were
 * already hidden are left out.
 */
fun View.hideSurfaceViews(saved: ArrayList<Pair<View, Int>>) {
    when (this) {
        is TextureView, is SurfaceView -> {
            val v = visibility
            if (v == View.VISIBLE) { saved.add(this to v); visibility = View.INVISIBLE }
        }
        is ViewGroup -> for (i in 0 until childCount) getChildAt(i).hideSurfaceViews(saved)
    }
}


/**
 * Reads the alpha percent from prefs, defaulting to 100 (alpha 0xFF, fully opaque). It picks the
 * darker base in night mode via isNightMode, unlike getCardBackgroundColor, which follows
 * CardAppearance.
 */
fun Context.getCardColor(): Int {
    val alpha = LauncherUtils.getPrefs(this).getInt("card_alpha_percent", 100).coerceIn(0, 100)
    val baseColor = if (isNightMode()) 0x1A232E else 0xF2EEE8
    return (baseColor and 0xffffff) or (alpha.coerceIn(0, 100) * 255 / 100 shl 24)
}


/**
 * The first apply is Kotlin's scope function on the editor; the second commits asynchronously.
 * Starting stamps elapsed realtime and stopping removes the stamp.
 */
fun Context.setFileReceiveRunning(running: Boolean) {
    getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("file_receive_running", running)
        .apply {
            if (running) putLong("file_receive_start_elapsed", SystemClock.elapsedRealtime())
            else remove("file_receive_start_elapsed")
        }
        .apply()
}


/**
 * The flag must be set. The service counts as active if it is running, or within 5 s of the
 * stamped start while it may not yet be listed. Otherwise the stale flag is cleared. For example,
 * a start at 10 000 ms checked at 13 000 ms is active; checked at 16 000 ms the flag is cleared
 * and false is returned.
 */
fun Context.isFileReceiveActive(): Boolean {
    val flagRunning = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        .getBoolean("file_receive_running", false)
    if (!flagRunning) return false

    if (isFileReceiveServiceRunning()) return true

    val prefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    if (prefs.getBoolean("file_receive_running", false)) {
        val startElapsed = prefs.getLong("file_receive_start_elapsed", 0L)
        if (startElapsed > 0L && SystemClock.elapsedRealtime() - startElapsed < 5_000L) {
            return true
        }
    }
    setFileReceiveRunning(false)
    return false
}

/**
 * Matches the service by class name among running services; this is used only for this app's own
 * service.
 */
fun Context.isFileReceiveServiceRunning(): Boolean {
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val serviceName = FileReceiveUploadService::class.java.name
    @Suppress("DEPRECATION")
    for (info in am.getRunningServices(Int.MAX_VALUE)) {
        if (serviceName == info.service.className) return true
    }
    return false
}

val Context.availableStorageBytes: Long
    get() = availableBytesAt(getFileReceiveDir(this))

val Context.availableDataBytes: Long
    get() = availableBytesAt(getWallpaperDir(this))

/**
 * The path falls back from the given dir to external storage and then to a fixed path. A StatFs
 * failure yields 0, which formatStorageSize shows as its unknown text.
 */
private fun availableBytesAt(dir: File?): Long {
    val path = dir?.absolutePath
        ?: runCatching { Environment.getExternalStorageDirectory()?.absolutePath }.getOrNull()
        ?: "/storage/emulated/0"
    return runCatching { StatFs(path).availableBytes }.getOrDefault(0L)
}


/**
 * The flag and start stamp are written before the service starts, so isFileReceiveActive's 5 s
 * grace window covers service startup.
 */
fun Context.startFileReceive() {
    setFileReceiveRunning(true)
    ContextCompat.startForegroundService(this, Intent(this, FileReceiveUploadService::class.java))
}

/**
 * Clears the flag, start stamp and session token, and resets the service's session counter to 0
 * before stopping it.
 */
fun Context.stopFileReceive() {
    getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("file_receive_running", false)
        .remove("file_receive_start_elapsed")
        .remove("file_receive_session_token")
        .apply()
    FileReceiveUploadService.sessionCounter.set(0)
    stopService(Intent(this, FileReceiveUploadService::class.java))
}

/**
 * Same three-step rule as isFileReceiveActive (flag, running service, 5 s grace), using the
 * wallpaper keys and clearing stale state inline.
 */
fun Context.isWallpaperUploadActive(): Boolean {
    val prefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    if (!prefs.getBoolean("wallpaper_lan_running", false)) return false

    if (isWallpaperServiceRunning()) return true

    val currentPrefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    if (currentPrefs.getBoolean("wallpaper_lan_running", false)) {
        val startElapsed = currentPrefs.getLong("wallpaper_lan_start_elapsed", 0L)
        if (startElapsed > 0L && SystemClock.elapsedRealtime() - startElapsed < 5_000L) {
            return true
        }
    }
    prefs.edit()
        .putBoolean("wallpaper_lan_running", false)
        .remove("wallpaper_lan_start_elapsed")
        .apply()
    return false
}


fun Context.setWallpaperLanRunning(running: Boolean) {
    getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("wallpaper_lan_running", running)
        .apply {
            if (running) putLong("wallpaper_lan_start_elapsed", SystemClock.elapsedRealtime())
            else remove("wallpaper_lan_start_elapsed")
        }
        .apply()
}


/**
 * The flag is set before the service starts, so the grace window in isWallpaperUploadActive
 * applies.
 */
fun Context.startWallpaperUpload() {
    setWallpaperLanRunning(true)
    ContextCompat.startForegroundService(this, Intent(this, WallpaperUploadService::class.java))
}

fun Context.stopWallpaperUpload() {
    val prefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    prefs.edit()
        .putBoolean("wallpaper_lan_running", false)
        .remove("wallpaper_lan_session_token")
        .remove("wallpaper_lan_start_elapsed")
        .apply()
    stopService(Intent(this, WallpaperUploadService::class.java))
}

fun Context.isWallpaperServiceRunning(): Boolean {
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val serviceName = WallpaperUploadService::class.java.name
    @Suppress("DEPRECATION")
    for (info in am.getRunningServices(Int.MAX_VALUE)) {
        if (serviceName == info.service.className) return true
    }
    return false
}


/**
 * Tries the active network first and accepts a non-loopback IPv4 in 192.168.x, 10.x or
 * 172.16–31.x, never 169.254.x. Failing that, it scans every up, non-loopback interface.
 */
fun Context.getLocalIpAddress(): String? {
    runCatching {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.activeNetwork?.let { net ->
            cm.getLinkProperties(net)?.linkAddresses?.firstNotNullOfOrNull { addr ->
                val address = addr.address
                if (address == null || address.isLoopbackAddress || address !is Inet4Address) {
                    null
                } else {
                    address.hostAddress?.takeIf { ip ->
                        !ip.startsWith("169.254.") &&
                            (ip.startsWith("192.168.") || ip.startsWith("10.") || ip.isPrivateRange172())
                    }
                }
            }
        }
    }.getOrNull()?.let { return it }

    // A LinkedHashSet keeps discovery order and drops repeats, so the preference passes below pick
    // the earliest match.
    val found = LinkedHashSet<String>()
    try {
        for (net in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (net.isUp && !net.isLoopback) {
                for (addr in Collections.list(net.inetAddresses)) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        val ip = addr.hostAddress
                        if (ip == null || ip.startsWith("169.254.")) continue
                        found.add(ip)
                    }
                }
            }
        }
    } catch (e: Throwable) {
        // keep whatever was collected before the failure
    }
    val candidates = found.toList()

    if (candidates.isEmpty()) return null

    candidates.firstOrNull { it.startsWith("192.") }?.let { return it }
    candidates.firstOrNull { it.startsWith("10.") }?.let { return it }
    candidates.firstOrNull { it.isPrivateRange172() }?.let { return it }

    return candidates.firstOrNull()
}


fun getFileReceiveDir(context: Context): File? =
    DialogHelper.resolveSubfolder(context, DialogHelper.getReceiveBaseDir())

fun getWallpaperDir(context: Context): File? =
    DialogHelper.resolveSubfolder(context, DialogHelper.getWallpaperBaseDir())


fun String.isPrivateRange172(): Boolean {
    if (!startsWith("172.")) return false
    val second = substringAfter("172.").substringBefore('.').toIntOrNull() ?: return false
    return second in 16..31
}

/**
 * Falls back to the base receive directory when the subfolder cannot be resolved, and returns the
 * files sorted by name.
 */
fun listCacheFiles(context: Context): List<File> {
    val dir = getFileReceiveDir(context) ?: DialogHelper.getReceiveBaseDir()
    val out = DialogHelper.listFilesIn(context, dir)
    return out.sortedBy { it.name }
}

/**
 * Computes the night flag for the current theme mode and stores it under desktop_is_night, which
 * isNightMode reads ahead of anything else.
 */
fun syncDesktopNightMode(themeContext: Context) {
    val prefs = LauncherUtils.getPrefs(themeContext)
    val themeMode = prefs.getInt("theme_mode", -1)
    val isNightInHead = when (themeMode) {
        1 -> false
        2 -> true
        // In mode 100 the proxy flag decides while the headlight is on. Otherwise a stored
        // desktop_is_night in launcher_prefs wins, with the proxy flag as the last fallback.
        100 -> {
            val museumPrefs = themeContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            if (ThemeState.headlightOn) {
                museumPrefs.getBoolean("headlight_theme_proxy_on", false)
            } else if (museumPrefs.contains("desktop_is_night")) {
                museumPrefs.getBoolean("desktop_is_night", false)
            } else {
                museumPrefs.getBoolean("headlight_theme_proxy_on", false)
            }
        }
        101 -> LauncherUtils.isScheduledDarkTime(themeContext)
        else -> themeContext.isSystemNightMode
    }
    // The contains check is needed because getBoolean's default equals the new value, so a missing
    // key would otherwise count as already in sync and never be written.
    if (prefs.contains("desktop_is_night") && prefs.getBoolean("desktop_is_night", isNightInHead) == isNightInHead) {
        return
    }
    prefs.edit().putBoolean("desktop_is_night", isNightInHead).apply()
}

fun Context.getThemeModePref(): Int =
    getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        .getInt("theme_mode", -1)

/**
 * Maps a theme mode to 1 or 2, where 2 is returned whenever the mode resolves to night, using the
 * same mode-100 rule as syncDesktopNightMode.
 */
fun Context.resolveThemeVariant(themeMode: Int): Int = when (themeMode) {
    1 -> 1
    2 -> 2
    100 -> {
        val prefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val isNightInHead = if (ThemeState.headlightOn) {
            prefs.getBoolean("headlight_theme_proxy_on", false)
        } else {
            if (prefs.contains("desktop_is_night")) prefs.getBoolean("desktop_is_night", false)
            else prefs.getBoolean("headlight_theme_proxy_on", false)
        }
        if (isNightInHead) 2 else 1
    }
    101 -> if (LauncherUtils.isScheduledDarkTime(this)) 2 else 1
    else -> if (isSystemNightMode) 2 else 1
}

/**
 * Reads the system-wide configuration rather than this context's, so an app-level uiMode override
 * does not change the result.
 */
val Context.isSystemNightMode: Boolean
    get() = (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES

val Context.themeTextColor: Int
    get() = if (isNightMode()) 0xFFF2F2F2.toInt() else 0xFF222222.toInt()

val Context.hintTextColor: Int
    get() = if (isNightMode()) 0xFFD0D0D0.toInt() else 0xFF555555.toInt()

/**
 * Dark theme gives 0xFF222222; anything else gives white.
 */
fun getPrimaryTextColor(context: Context): Int =
    if (CardAppearance.isDarkTheme(context)) 0xFF222222.toInt() else Color.WHITE


/**
 * Opens the app list unless the gate refuses. Hiding an open overlay counts as the toggle. An
 * already started list is refreshed instead of reopened, unless a dialog block is set.
 */
fun Context.openAppList(view: View?) {
    if (!NavBarActionGate.tryAcquire(NavBarItem.APPS)) return
    if (AppListOverlay.hide(true)) return
    if (!DialogHelper.dialogBlocked) {
        val currentList = AppListActivity.currentRef?.get()?.takeIf {
            !it.isFinishing && !it.isDestroyed
        }
        if (currentList != null && currentList.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            currentList.refreshApps(); return
        }
    }
    synchronized(LauncherUtils.fadeLock) {
        val now = SystemClock.elapsedRealtime()
        // A 50 ms debounce under fadeLock; for example, taps at 1000 ms and 1030 ms let only the
        // first one through.
        if (now - LauncherUtils.lastFadeOutTime < 50L) return
        LauncherUtils.lastFadeOutTime = now
    }
    Analytics.track(AnalyticsEvent.AppList)
    val ctx = applicationContext
    // The open runs as an OverlayOpenTask, and notifyOpenFailed is passed as the fallback.
    TaskRunner.runWithFallback(
        ctx,
        AppListOverlay.mainHandler,
        AppListOverlay::notifyOpenFailed,
        OverlayOpenTask(1, ctx, view)
    )
}

/**
 * Follows the same gate, hide-toggle and reuse order as openAppList, but reuses a started panel
 * with bringToFront and warms panel state before opening.
 */
fun Context.openSettingsPanel(view: View?) {
    if (!NavBarActionGate.tryAcquire(NavBarItem.SETTINGS)) return
    if (PanelController.hide(true)) return
    val panel = SettingsPanelActivity.currentRef?.get()?.takeIf {
        !it.isFinishing && !it.isDestroyed
    }
    if (panel != null && panel.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        panel.bringToFront(); return
    }
    PanelWarmer.warmUp()
    PanelController.openPanel(this, HubSection.BasicHub, view)
}


/**
 * Each visible* getter returns the referenced activity only if it is neither finishing nor
 * destroyed. Unlike isAppListShowing, it does not check the lifecycle state.
 */
val visibleAppList: AppListActivity?
    get() = run {
        val ref = AppListActivity.currentRef
        ref?.get()?.takeIf {
            !it.isFinishing && !it.isDestroyed
        }
    }
val visibleNavPicker: NavAppPickerActivity?
    get() = run {
        val ref = NavAppPickerActivity.currentRef
        ref?.get()?.takeIf {
            !it.isFinishing && !it.isDestroyed
        }
    }
val visibleMusicPicker: MusicAppPickerActivity?
    get() = run {
        val ref = MusicAppPickerActivity.currentRef
        ref?.get()?.takeIf {
            !it.isFinishing && !it.isDestroyed
        }
    }
val visibleShortcutPicker: ShortcutPickerActivity?
    get() = run {
        val ref = ShortcutPickerActivity.currentRef
        ref?.get()?.takeIf {
            !it.isFinishing && !it.isDestroyed
        }
    }


/**
 * A stale overlay whose isActive is false is dropped, and the activity path is tried. An active
 * overlay first gets its request id incremented. The result is true when either an overlay or an
 * activity was handled.
 */
fun dismissNavPicker(launchImmediately: Boolean): Boolean {
    val overlay = NavAppPicker.pickerDialog
    if (overlay != null) {
        if (!overlay.isActive) {
            NavAppPicker.pickerDialog = null
        } else {
            NavAppPicker.pickerRequestId++
            if (launchImmediately && !overlay.isDismissable) overlay.dismiss()
            else overlay.present()
            return true
        }
    }
    // With launchImmediately the activity finishes at once; otherwise the finish is posted to the
    // picker's main handler.
    val activity = visibleNavPicker
    if (activity != null) {
        // Finishing completes the picker's pending result with no app.
        if (launchImmediately) activity.finish()
        else NavAppPicker.mainHandler.post { activity.finish() }
        return true
    }
    return false
}

/**
 * Same overlay handling as dismissNavPicker, using the generation counter. A live picker activity
 * is closed directly, or sent a null result when launchImmediately is false.
 */
fun dismissMusicPicker(launchImmediately: Boolean): Boolean {
    val overlay = MusicPickerLauncher.currentHost
    if (overlay != null) {
        if (!overlay.isActive) {
            MusicPickerLauncher.currentHost = null
        } else {
            MusicPickerLauncher.currentGeneration++
            if (launchImmediately && !overlay.isDismissable) overlay.dismiss()
            else overlay.present()
            return true
        }
    }
    val activity = visibleMusicPicker
    if (activity != null) {
        if (launchImmediately) activity.closePicker()
        else activity.resultHandler.submit(null)
        return true
    }
    return false
}


/**
 * Dismiss is always requested first. When the OEM bar is not disabled, the nav engine is stopped
 * and the app policy applied, and nothing else runs. Otherwise the accessibility service is
 * ensured only when the bar should be hidden, and the engine is stopped.
 */
fun applyServiceState(context: Context, wantVisible: Boolean) {
    val appCtx = context.applicationContext
    requestNavDismiss()

    if (!LauncherSystemBars.isOemNavBarDisabled(appCtx)) {
        LauncherSystemBars.stopNavBarEngine(appCtx)
        SystemBarPolicy.applyPolicyForApp(appCtx)
        return
    }

    if (LauncherSystemBars.isOemNavBarDisabled(appCtx) && !wantVisible) {
        AccessibilityEnabler.ensureRunning(appCtx)
    }

    LauncherSystemBars.stopNavBarEngine(appCtx)
}


/**
 * Start and end padding become at least the dimension, and larger existing padding is kept. For
 * example, a start padding of 4 px against a 12 px dimension becomes 12 px.
 */
fun addSeekBarPadding(seekBar: SeekBar?) {
    if (seekBar == null) return
    val margin = seekBar.resources.getDimensionPixelSize(R.dimen.launcher_music_seek_padding)
    seekBar.setPaddingRelative(
        max(seekBar.paddingStart, margin),
        seekBar.paddingTop,
        max(seekBar.paddingEnd, margin),
        seekBar.paddingBottom
    )
}


/**
 * On the main thread the overlay is updated directly; from any other thread a BooleanStateRunnable
 * with code 7 is posted to the service handler.
 */
fun setNavPanelExpanded(expanded: Boolean) {
    val svc = LauncherNavBarAccessibilityService.instance ?: return
    if (Looper.myLooper() == Looper.getMainLooper()) {
        svc.navOverlay?.updateVisibility(expanded)
    } else {
        LauncherNavBarAccessibilityService.instance?.handler?.post(BooleanStateRunnable(expanded, 7))
    }
}


/**
 * The count is incremented first, so a fade started earlier sees the mismatch and leaves
 * fadingView alone. The listener is removed before cancel so cancelling does not call back into
 * it.
 */
fun cleanupFadingView() {
    recycleCount++
    runPendingAction()
    val iv = fadingView ?: return
    fadingView = null
    iv.animate().setListener(null)
    iv.animate().cancel()
    val oldBitmap = (iv.drawable as? BitmapDrawable)?.bitmap
    iv.recycleImageView(oldBitmap)
}


/**
 * The view is detached and its drawable cleared before the bitmap is recycled, so it never draws a
 * recycled bitmap. Already recycled bitmaps are skipped, and failures are swallowed.
 */
fun ImageView.recycleImageView(oldBitmap: Bitmap?) {
    runCatching { (parent as? ViewGroup)?.removeView(this) }
    setImageDrawable(null)
    if (oldBitmap != null && !oldBitmap.isRecycled) runCatching { oldBitmap.recycle() }
}


/**
 * The shared done flag makes repeated calls for one fade return at once. For example, if a fade
 * starts at count 3 and cleanupFadingView raises it to 4, needsCleanup is false and fadingView is
 * kept.
 */
fun fadeOutImage(done: Ref.BooleanRef, frontView: ImageView, oldBitmap: Bitmap?, fadeRecycleCount: Int) {
    if (done.element) return
    done.element = true
    runPendingAction()
    // needsCleanup is captured before recycling, and fadingView is cleared only if it is still
    // this view and no cleanup ran since the fade began.
    val needsCleanup = fadingView === frontView && fadeRecycleCount == recycleCount
    frontView.animate().setListener(null); frontView.animate().cancel()
    frontView.recycleImageView(oldBitmap)
    if (needsCleanup && fadingView === frontView) fadingView = null
}


@JvmField val applyDelaysMs = longArrayOf(
    300L, 800L, 2000L
)

@JvmField val pollDelaysMs = longArrayOf(200L, 500L, 1000L, 2000L, 4000L)


/**
 * The field is cleared before the block runs, so a block that sets a new pendingAction is not
 * overwritten and a throwing block is not run again; its exception is swallowed.
 */
fun runPendingAction() {
    val block = pendingAction ?: return
    pendingAction = null
    runCatching { block() }
}

/**
 * Uses the service as the context. It sets the reference density (a no-op once set), relayouts the
 * overlay and retries the status-bar attach. It then notifies a live MainActivity, directly on the
 * handler's thread and through runOnUiThread otherwise.
 */
fun refreshMainActivity(handler: Handler) {
    val ctx = LauncherNavBarAccessibilityService.instance ?: return

    ctx.initScreenDensity()
    ctx.navOverlay?.refreshLayout()
    StatusBarCover.mainHandler.post(AttachRetryTask(3))

    val activity = mainActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
    if (activity != null) {
        if (handler.looper == Looper.myLooper()) activity.onDataChanged()
        else activity.runOnUiThread(MainActivityRunnable(activity, 6))
    }
}

/**
 * Only the first call with usable metrics has effect, because the guard needs both values set. The
 * dpi is clamped to 80..640, so 720 is stored as 640.
 */
fun Context.initScreenDensity() {
    if (referenceDensity > 0f && referenceDpi > 0) return
    val metrics = resources.displayMetrics
    if (metrics.density > 0f) referenceDensity = metrics.density
    if (metrics.densityDpi > 0) {
        referenceDpi = metrics.densityDpi.coerceIn(80, 640)
    }
    if (referenceDensity > 0f && referenceDpi > 0) {
        Log.i("ScreenAdapt", "reference density=$referenceDensity dpi=$referenceDpi (no rewrite)")
    }
}


/**
 * Falls back to the live density with a 0.01 floor when no reference is set, so a zero density
 * never zeroes every scaled size.
 */
fun getDensityScale(context: Context): Float {
    if (referenceDensity > 0f) return referenceDensity
    val density = context.resources.displayMetrics.density
    return density.coerceAtLeast(0.01f)
}

/**
 * Two tiers: smallestScreenWidthDp ≥ 1024 gives 1.5, and anything smaller, or an unknown value ≤
 * 0, gives 1.0.
 */
fun getScreenScaleFactor(context: Context): Float {
    val swDp = context.resources.configuration.smallestScreenWidthDp
    if (swDp <= 0) return 1.0f
    return when {
        swDp >= 1024 -> 1.5f
        else -> 1.0f
    }
}

/**
 * Logs "sw1024" when the factor exceeds 1.0 and "sw720" otherwise.
 */
fun logScreenAdaptation(context: Context) {
    context.initScreenDensity()
    val swDp = context.resources.configuration.smallestScreenWidthDp
    val sf = getScreenScaleFactor(context)
    val tier = if (sf > 1.0f) "sw1024" else "sw720"
    Log.i("ScreenAdapt", "swDimens tier=$tier scale=$sf sw=$swDp design=720")
}


/**
 * Picks the source the music card shows: an active third-party player wins, then a requested
 * vehicle source, then the remembered source, then whatever currently has data.
 */
fun resolveMusicSource(
    track: MediaInfo,
    preferThirdParty: Boolean,
    musicAppConfig: CoverMeta,
    context: Context,
    vehicleRequested: Boolean,
    lastSource: MusicSource?,
): MusicSource {
    val vehicleEnabled = MusicAppResolver.isVehicleMediaEnabled(context)
    val vehicleReady = track.infoReady
    // Vehicle media counts as playing only when it is enabled, ready, reported non-null info, has
    // a non-blank title and has a mediaType outside the excluded set.
    val vehiclePlaying = vehicleEnabled && vehicleReady && !track.infoWasNull &&
        !track.title.isNullOrBlank() && track.mediaType !in intArrayOf(3, 4, 5, 9, 11, 13, 15)

    val packageName = musicAppConfig.packageName
    val packageAvailable = if (packageName != null && !packageName.isBlank()) {
        MusicAppResolver.isPackageAvailable(context, packageName)
    } else {
        false
    }
    // Local music requires the configured package to be the local player and the built-in entry to
    // be enabled.
    val localMusic = AppLabelFormatter.isLocalMusicPackage(context, packageName) &&
        MusicAppResolver.isMusicPackage(context, "__builtin_local_music__")

    val isPlaying = musicAppConfig.isPlaying
    val artist = musicAppConfig.artist
    val title = musicAppConfig.title
    // Local metadata counts when there is any non-blank title or artist, or when the playing state
    // is known at all.
    val localHasMeta = localMusic &&
        (title != null && !title.isBlank() || artist != null && !artist.isBlank() || isPlaying != null)
    val localPlaying = localMusic && isPlaying == true
    val thirdPartyHasMeta = localHasMeta || (preferThirdParty && packageAvailable &&
        !((title == null || title.isBlank()) && (artist == null || artist.isBlank())))
    // The listener checks are wrapped so that an exception counts as false rather than failing
    // source selection.
    val thirdPartyUsable = localMusic || (preferThirdParty && packageAvailable &&
        runCatching { AppLabelFormatter.isNotificationListenerEnabled(context) }.getOrDefault(false))
    val thirdPartyActive = localPlaying || (preferThirdParty &&
        runCatching {
            AppLabelFormatter.isNotificationListenerEnabled(context) &&
                AppLabelFormatter.hasActiveMediaSession(context)
        }.getOrDefault(false))
    val vehicleWanted = vehicleEnabled && vehicleRequested
    val thirdPartyPreferred = thirdPartyUsable || thirdPartyHasMeta || isBuiltinMusicActive(context)

    // The parameter wins over the stored name. An unknown stored name makes valueOf throw, which
    // maps to null.
    val remembered = lastSource
        ?: context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_source", null)
            ?.let { name -> runCatching { MusicSource.valueOf(name) }.getOrNull() }

    // An actively playing third-party source beats everything, and an explicit vehicle request
    // comes next.
    if (thirdPartyActive) return MusicSource.ThirdParty
    if (vehicleWanted) return MusicSource.VehicleMedia

    when (remembered) {
        MusicSource.VehicleMedia -> if (vehicleEnabled) return MusicSource.VehicleMedia
        MusicSource.ThirdParty -> {
            if (thirdPartyPreferred || MusicPlaybackState.currentPackage != null ||
                isBuiltinMusicActive(context)) {
                return MusicSource.ThirdParty
            }
            // The remembered package is trimmed and must not be one of the two reserved names, and
            // it must still be available.
            val lastPackage = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getString("music_last_package", null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (lastPackage != null && !lastPackage.isBlank()) {
                val trimmed = lastPackage.trim()
                if (trimmed != "__vehicle_multimedia__" && trimmed != "com.fenvevia.mediacenter" &&
                    MusicAppResolver.isPackageAvailable(context, lastPackage)) {
                    return MusicSource.ThirdParty
                }
            }
        }
        null -> Unit
    }

    // After the remembered check, vehicle wins only when it is playing or merely enabled and
    // ready; every other path returns ThirdParty. For example, with vehicle disabled and no
    // third-party signal the result is ThirdParty.
    if (thirdPartyPreferred) return MusicSource.ThirdParty
    if (vehiclePlaying) return MusicSource.VehicleMedia
    if (vehicleEnabled && vehicleReady) return MusicSource.VehicleMedia
    if (preferThirdParty) return MusicSource.ThirdParty
    return MusicSource.ThirdParty
}

fun loadMediaArtwork(source: MusicSource, track: MediaInfo, context: Context): Bitmap? {
    return when (source) {
        MusicSource.VehicleMedia -> {
            if (track.infoReady && MusicAppResolver.isVehicleMediaEnabled(context)) {
                val title = track.title?.trim() ?: ""
                val artist = track.artist?.trim() ?: ""
                val album = track.albumName?.trim() ?: ""
                // The key joins the trimmed fields and the type; title "Song", artist "" and album
                // "A" with type 2 give "Song||A|2". All-empty fields give "".
                val coverKey = if (title.isEmpty() && artist.isEmpty() && album.isEmpty()) ""
                               else "$title|$artist|$album|${track.mediaType}"
                // lastTitle holds the key of fallbackBitmap. A new non-empty key drops the old
                // fallback so a previous track's art is not shown.
                if (coverKey.isNotEmpty() && VehicleMediaController.lastTitle.isNotEmpty() &&
                    coverKey != VehicleMediaController.lastTitle) {
                    VehicleMediaController.fallbackBitmap = null
                    VehicleMediaController.lastTitle      = ""
                }
                VehicleMediaController.lastArtist = coverKey
                // Tries findBestArt first, then the cached bitmap. A hit is stored as the fallback
                // under the current key.
                val artFromToken = VehicleMediaController.findBestArt(context, track)
                if (artFromToken != null) {
                    if (coverKey.isNotEmpty()) {
                        VehicleMediaController.lastTitle = coverKey
                        VehicleMediaController.fallbackBitmap = artFromToken
                    }
                    return artFromToken
                }
                val artFromUri = VehicleMediaController.getCachedBitmap(track)
                if (artFromUri != null) {
                    if (coverKey.isNotEmpty()) {
                        VehicleMediaController.lastTitle = coverKey
                        VehicleMediaController.fallbackBitmap = artFromUri
                    }
                    return artFromUri
                }
                // When both lookups miss, the fallback for the same key is returned. For types 8,
                // 10, 12 and 14 an async fetch is also started so better art can arrive later.
                if (coverKey.isNotEmpty() && coverKey == VehicleMediaController.lastTitle) {
                    val stable = VehicleMediaController.fallbackBitmap
                    if (stable != null) {
                        val type = track.mediaType
                        if (type != 8 && type != 10 && type != 12 && type != 14) {
                            return stable
                        }
                        VehicleMediaController.fetchArtAsync(context, track, coverKey)
                        return stable
                    }
                }
                // With no fallback, the listed types still start an async fetch, and the call
                // returns nothing for now.
                val type = track.mediaType
                if (type == 8 || type == 10 || type == 12 || type == 14) {
                    VehicleMediaController.fetchArtAsync(context, track, coverKey)
                }
                if (coverKey.isNotEmpty() && coverKey == VehicleMediaController.lastTitle) {
                    return VehicleMediaController.fallbackBitmap
                }
            }
            null
        }
        MusicSource.ThirdParty -> {
            // The third-party bitmap is read under mediaLock.
            synchronized(MusicPlaybackState.mediaLock) {
                MusicPlaybackState.bitmap
            }
        }
    }
}

fun getMediaTitle(
    source: MusicSource,
    track: MediaInfo,
    musicAppConfig: CoverMeta,
    sdkEnabled: Boolean,
    context: Context,
): String {
    return when (source) {
        // A vehicle source that is not ready logs the error and shows the unavailable text; null
        // info shows the now-playing text.
        MusicSource.VehicleMedia -> if (!track.infoReady) {
            Log.w("UnifiedPlayback", "vehicle media unavailable: ${track.errorMessage}")
            context.getString(R.string.media_info_unavailable)
        } else if (track.infoWasNull) context.getString(R.string.now_playing) else {
            val fallback = context.getString(R.string.music_desc_br_sep)
            joinArtistTitle(track.title, track.artist, fallback)
        }
        MusicSource.ThirdParty -> {
            // track2 holds the artist. Third-party text appears only when the SDK is enabled or
            // local metadata applies, and it needs a title or artist.
            val track2 = musicAppConfig.artist
            val title  = musicAppConfig.title
            val hasPlayback = !title.isNullOrBlank() || !track2.isNullOrBlank()
            val hasLocalMediaMeta = AppLabelFormatter.isLocalMusicPackage(context, musicAppConfig.packageName) &&
                MusicAppResolver.isMusicPackage(context, "__builtin_local_music__")
            if (sdkEnabled || hasLocalMediaMeta) {
                if (hasPlayback) {
                    val fallback = context.getString(R.string.music_desc_br_sep)
                    joinArtistTitle(title, track2, fallback)
                } else {
                    context.getString(R.string.music_metadata_unavailable)
                }
            } else context.getString(R.string.music_metadata_unavailable)
        }
    }
}


/**
 * Both parts are trimmed. ("Song ", " Band") gives "Song-Band", ("", "Band") gives "Band", and two
 * blanks give the fallback.
 */
fun joinArtistTitle(title: String?, artist: String?, fallback: String): String {
    val track = title?.trim()?.takeIf { it.isNotEmpty() }
    val artistVal  = artist?.trim()?.takeIf { it.isNotEmpty() }
    return when {
        track != null && artistVal != null -> "$track-$artistVal"
        track != null  -> track
        artistVal != null -> artistVal
        else           -> fallback
    }
}


/**
 * Zero or negative sizes give a string resource, or a fixed text when the context is null. The
 * units are binary: 1 610 612 736 bytes shows as "1.5GB" and 524 288 000 bytes as "500.0MB".
 * Locale.US keeps the decimal point a dot.
 */
fun formatStorageSize(context: Context?, bytes: Long): String {
    if (bytes <= 0L) {
        return context?.getString(2131820969) ?: "\u672a\u77e5"
    }
    val size = bytes.toDouble()
    val gigabytes = size / 1.073741824E9
    if (gigabytes >= 1.0) {
        return String.format(Locale.US, "%.1fGB", gigabytes)
    }
    return String.format(Locale.US, "%.1fMB", size / 1.048576E6)
}


/**
 * True only when the built-in player is enabled and either the current playback package or the
 * stored last package is the local player.
 */
fun isBuiltinMusicActive(context: Context): Boolean {
    if (!MusicAppResolver.isMusicPackage(context, "__builtin_local_music__")) return false
    if (AppLabelFormatter.isLocalMusicPackage(context, MusicPlaybackState.currentPackage)) return true
    val lastPackage = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        .getString("music_last_package", null)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    return AppLabelFormatter.isLocalMusicPackage(context, lastPackage)
}


/**
 * Matches backslash, slash, colon, *, ?, double quote, <, >, | and the control characters U+0000
 * to U+001F.
 */
private val dofileChars = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001f]")
/**
 * Cuts the name at both separator types, decodes it, trims it and caps it at 120 characters. A
 * blank name becomes "file_<millis>", and unsafe characters become "_".
 */
fun resolveUniqueName(dir: File, originalName: String): File {
    val lastSegment = originalName.substringAfterLast('/', originalName)
    val name = decodeFileName(lastSegment.substringAfterLast('\\', lastSegment).trim())
        .trim()
        .take(120)
    val safeName = if (name.isBlank()) "file_${System.currentTimeMillis()}"
                   else dofileChars.matcher(name).replaceAll("_")
    var out = File(dir, safeName)
    if (!out.exists()) return out
    // A taken name gets "_<millis>" before its extension, so "report.pdf" becomes
    // "report_<millis>.pdf". A leading dot (dot == 0) is not treated as an extension.
    val dot = safeName.lastIndexOf('.')
    val base = if (dot > 0) safeName.substring(0, dot) else safeName
    val ext  = if (dot > 0) safeName.substring(dot) else ""
    out = File(dir, "${base}_${System.currentTimeMillis()}$ext")
    return out
}


fun decodeFileName(raw: String): String {
    val name = raw.trim()
    if (name.isEmpty()) return name
    // A "utf-8''" prefix marks a percent-encoded value, so "utf-8''a%20b.txt" becomes "a b.txt". A
    // decoding failure returns the input unchanged.
    if (name.lowercase(Locale.US).startsWith("utf-8''")) {
        return runCatching { URLDecoder.decode(name.substring(7), "UTF-8") }.getOrDefault(name)
    }
    val hasNonAscii = name.any { it.code >= 0x80 }
    if (!hasNonAscii) return name
    // names sent as UTF-8 but read as Latin-1 are re-decoded when that yields CJK text
    val utf8 = runCatching { String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }.getOrNull()
    // The re-decoded text is used only if it changed, has no replacement characters and contains
    // at least one ideograph from U+4E00–9FFF or U+3400–4DBF.
    if (utf8 != null && utf8 != name && !utf8.contains('\uFFFD') &&
        utf8.any { ch -> ch.code in 0x4E00..0x9FFF || ch.code in 0x3400..0x4DBF }) {
        return utf8
    }
    return name
}


/**
 * Header order: Base64 "filename_utf8", then "filename", then "file". The result is "" when none
 * is usable, and only the plain names go through decodeFileName.
 */
fun parseContentDispositionName(headers: Map<String, List<String>>): String {
    headers["filename_utf8"]?.firstOrNull()?.let { b64 ->
        if (b64.isNotBlank()) {
            val decoded = runCatching {
                String(Base64.decode(b64.trim(), Base64.DEFAULT), Charsets.UTF_8)
            }.getOrNull()
            if (!decoded.isNullOrBlank()) return decoded.trim()
        }
    }
    val fileName = headers["filename"]?.firstOrNull().orEmpty()
    val fallbackName = if (fileName.isBlank()) (headers["file"]?.firstOrNull().orEmpty()) else fileName
    return if (fallbackName.isNotBlank()) decodeFileName(fallbackName) else ""
}


/** Stack blur of the bitmap's RGB channels in place; alpha is kept. */
fun stackBlur(bitmap: Bitmap, radius: Int) {
    // The radius is clamped to 1..25, so 40 blurs with 25.
    val r = radius.coerceIn(1, 25)
    val width = bitmap.width
    val height = bitmap.height
    if (width <= 0 || height <= 0) return
    val size = width * height
    val pixels = IntArray(size)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val maxX = width - 1
    val maxY = height - 1
    // For r = 2, the window holds 5 pixels with weights 1, 2, 3, 2, 1 summing to divSumSq = 9.
    // dv[i] = i / 9, and the 9 × 256 table covers the largest weighted sum of 255 × 9.
    val div = r + r + 1
    val red = IntArray(size)
    val green = IntArray(size)
    val blue = IntArray(size)
    // vmin caches the clamped index of the pixel entering the window. It is filled on the first
    // row or column and reused for every later one.
    val vmin = IntArray(max(width, height))
    val divSum = (r + r + 2) shr 1
    val divSumSq = divSum * divSum
    val dvSize = divSumSq * 256
    val dv = IntArray(dvSize)
    for (i in 0 until dvSize) {
        dv[i] = i / divSumSq
    }
    val stack = Array(div) { IntArray(3) }
    val r1 = r + 1

    // The horizontal pass reads the packed pixels and writes the blurred channels into red, green
    // and blue.
    var yi = 0
    for (y in 0 until height) {
        var rSum = 0; var gSum = 0; var bSum = 0
        var rOutSum = 0; var gOutSum = 0; var bOutSum = 0
        var rInSum = 0; var gInSum = 0; var bInSum = 0
        // The window starts with edge pixels repeated past the left border. Entries up to the
        // centre go into the out sums and those right of it into the in sums.
        for (i in -r..r) {
            val p = pixels[min(maxX, max(i, 0)) + yi]
            val sir = stack[i + r]
            val pr = (p shr 16) and 0xff
            sir[0] = pr
            val pg = (p shr 8) and 0xff
            sir[1] = pg
            val pb = p and 0xff
            sir[2] = pb
            val rbs = r1 - abs(i)
            rSum += pr * rbs
            gSum += pg * rbs
            bSum += pb * rbs
            if (i > 0) {
                rInSum += pr; gInSum += pg; bInSum += pb
            } else {
                rOutSum += pr; gOutSum += pg; bOutSum += pb
            }
        }
        var stackPointer = r
        for (x in 0 until width) {
            // Writes the weighted average, slides the window one pixel, swaps the oldest stack
            // entry for pixel x + r + 1 (clamped to the last column) and moves the centre's weight
            // across.
            red[yi] = dv[rSum]
            green[yi] = dv[gSum]
            blue[yi] = dv[bSum]
            rSum -= rOutSum; gSum -= gOutSum; bSum -= bOutSum
            var sir = stack[(stackPointer - r + div) % div]
            rOutSum -= sir[0]; gOutSum -= sir[1]; bOutSum -= sir[2]
            if (y == 0) {
                vmin[x] = min(x + r + 1, maxX)
            }
            val p = pixels[yi - x + vmin[x]]
            sir[0] = (p shr 16) and 0xff
            sir[1] = (p shr 8) and 0xff
            sir[2] = p and 0xff
            rInSum += sir[0]; gInSum += sir[1]; bInSum += sir[2]
            rSum += rInSum; gSum += gInSum; bSum += bInSum
            stackPointer = (stackPointer + 1) % div
            sir = stack[stackPointer]
            rOutSum += sir[0]; gOutSum += sir[1]; bOutSum += sir[2]
            rInSum -= sir[0]; gInSum -= sir[1]; bInSum -= sir[2]
            yi++
        }
    }

    // The vertical pass runs the same sliding window down each column, reading the channel arrays
    // and writing back into pixels.
    for (x in 0 until width) {
        var rSum = 0; var gSum = 0; var bSum = 0
        var rOutSum = 0; var gOutSum = 0; var bOutSum = 0
        var rInSum = 0; var gInSum = 0; var bInSum = 0
        var yp = -r * width
        for (i in -r..r) {
            val index = max(0, yp) + x
            val sir = stack[i + r]
            sir[0] = red[index]
            sir[1] = green[index]
            sir[2] = blue[index]
            val rbs = r1 - abs(i)
            rSum += red[index] * rbs
            gSum += green[index] * rbs
            bSum += blue[index] * rbs
            if (i > 0) {
                rInSum += sir[0]; gInSum += sir[1]; bInSum += sir[2]
            } else {
                rOutSum += sir[0]; gOutSum += sir[1]; bOutSum += sir[2]
            }
            // yp advances one row per step while i < maxY, so short images reuse their last row
            // instead of reading past the end.
            if (i < maxY) {
                yp += width
            }
        }
        var stackPointer = r
        var index = x
        for (y in 0 until height) {
            // The mask keeps each pixel's original alpha byte and replaces only the RGB bytes.
            pixels[index] = (pixels[index] and 0xffffff.inv()) or (dv[rSum] shl 16) or (dv[gSum] shl 8) or dv[bSum]
            rSum -= rOutSum; gSum -= gOutSum; bSum -= bOutSum
            var sir = stack[(stackPointer - r + div) % div]
            rOutSum -= sir[0]; gOutSum -= sir[1]; bOutSum -= sir[2]
            if (x == 0) {
                vmin[y] = min(y + r1, maxY) * width
            }
            val p = x + vmin[y]
            sir[0] = red[p]
            sir[1] = green[p]
            sir[2] = blue[p]
            rInSum += sir[0]; gInSum += sir[1]; bInSum += sir[2]
            rSum += rInSum; gSum += gInSum; bSum += bInSum
            stackPointer = (stackPointer + 1) % div
            sir = stack[stackPointer]
            rOutSum += sir[0]; gOutSum += sir[1]; bOutSum += sir[2]
            rInSum -= sir[0]; gInSum -= sir[1]; bInSum -= sir[2]
            index += width
        }
    }
    // Writes the result back into the bitmap. setPixels throws on an immutable bitmap, so callers
    // must pass a mutable one.
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
}


/** Draws the part of the cover bitmap that lies under the view hosting [callback]. */
fun setGetter(
    canvas: Canvas,
    bounds: RectF,
    srcRect: Rect,
    dstRect: RectF,
    viewLocation: IntArray,
    coverLocation: IntArray,
    coverSize: IntArray,
    paint: Paint?,
    callback: Drawable.Callback?,
) {
    // Nothing is drawn unless the state store is not disabled, is enabled for the cover view's
    // context and holds a cover bitmap that is not recycled.
    val bitmap: Bitmap? = if (!GearboxStateStore.disableState) {
        val coverContext = GearboxStateStore.coverView?.context
        if (coverContext != null && GearboxStateStore.isEnabledFor(coverContext)) {
            GearboxStateStore.coverBitmap
        } else {
            null
        }
    } else {
        null
    }

    if (bitmap == null || bitmap.isRecycled) return

    // Walks up through nested drawables to the first View in the callback chain; a callback that
    // is neither stops the walk and nothing is drawn.
    var hostView: View? = null
    var current: Drawable.Callback? = callback
    while (current != null) {
        if (current is View) {
            hostView = current
            break
        }
        if (current !is Drawable) break
        current = current.callback
    }
    if (hostView == null) return
    hostView.getLocationOnScreen(viewLocation)

    // Uses the cover's live screen position while it is attached, and the last stored position
    // otherwise.
    val coverView = GearboxStateStore.coverView
    if (coverView != null && coverView.isAttachedToWindow) {
        coverView.getLocationOnScreen(coverLocation)
    } else {
        val lastLocation = GearboxStateStore.lastCoverLocation
        coverLocation[0] = lastLocation[0]
        coverLocation[1] = lastLocation[1]
    }

    // Uses the live size once the view has been measured, and the stored size before that; a zero
    // size ends the call.
    val sizeView = GearboxStateStore.coverView
    if (sizeView != null && sizeView.width > 0) {
        coverSize[0] = sizeView.width
        coverSize[1] = sizeView.height
    } else {
        coverSize[0] = GearboxStateStore.lastCoverWidth
        coverSize[1] = GearboxStateStore.lastCoverHeight
    }

    val coverWidth = coverSize[0]
    val coverHeight = coverSize[1]
    if (coverWidth <= 0 || coverHeight <= 0) return

    val boundsWidth = bounds.width().coerceAtLeast(1f)
    val boundsHeight = bounds.height().coerceAtLeast(1f)
    val bitmapWidth = bitmap.width.toFloat()
    val bitmapHeight = bitmap.height.toFloat()
    // Maps the screen offset and bounds into bitmap coordinates. For a 400×200 cover at (100, 50)
    // with an 800×400 bitmap, a 100×40 view at (150, 60) maps to source (100, 20)–(300, 100).
    var left = (viewLocation[0] - coverLocation[0]) * bitmapWidth / coverWidth
    var top = (viewLocation[1] - coverLocation[1]) * bitmapHeight / coverHeight
    val sourceRight = boundsWidth * bitmapWidth / coverWidth + left
    val sourceBottom = boundsHeight * bitmapHeight / coverHeight + top
    val visibleW = sourceRight - left
    val visibleH = sourceBottom - top
    if (visibleW <= 0.0f || visibleH <= 0.0f) return

    dstRect.set(bounds)
    // Parts that fall outside the bitmap shrink dstRect in proportion. For example, left = −50
    // with visibleW = 200 and bounds 100 wide moves dst.left in by 25 and starts the source at 0.
    if (left < 0.0f) {
        dstRect.left = -left / visibleW * boundsWidth + dstRect.left
        left = 0.0f
    }
    if (top < 0.0f) {
        dstRect.top = -top / visibleH * boundsHeight + dstRect.top
        top = 0.0f
    }
    val right: Float
    if (sourceRight > bitmapWidth) {
        dstRect.right -= (sourceRight - bitmapWidth) / visibleW * boundsWidth
        right = bitmapWidth
    } else {
        right = sourceRight
    }
    val bottom: Float
    if (sourceBottom > bitmapHeight) {
        dstRect.bottom -= (sourceBottom - bitmapHeight) / visibleH * boundsHeight
        bottom = bitmapHeight
    } else {
        bottom = sourceBottom
    }

    // The source edges are rounded and clamped to the bitmap, which can leave an empty rectangle.
    srcRect.set(
        left.roundToInt().coerceIn(0, bitmap.width),
        top.roundToInt().coerceIn(0, bitmap.height),
        right.roundToInt().coerceIn(0, bitmap.width),
        bottom.roundToInt().coerceIn(0, bitmap.height),
    )

    // Draws only when the source and destination rectangles are both non-empty.
    if (!srcRect.isEmpty && !(dstRect.width() <= 0.0f) && !(dstRect.height() <= 0.0f)) {
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
    }
}
