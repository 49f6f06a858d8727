/*
 * Remembers one navigation app as a "package/activity" string under the nav_component preference.
 * It uses that choice to start the app, to send it a go-home or go-to-work request, and to redraw
 * the dock views that stand for it. loadSavedActivityInfo is the single reader; the launch,
 * destination and refresh paths call it first. It deletes the preference when the string is
 * malformed or the activity no longer resolves, so those paths fall back to the picker.
 * refreshNavIcon sets placeholder views at once and queues a background DispatchTask carrying the
 * current refreshSequence. pickNavApp shows the chooser either as a dialog over a focused window
 * or as its own activity.
 */
package app.launcher.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import app.boot.Analytics
import app.boot.AnalyticsEvent
import app.boot.LauncherHelper
import app.boot.NavDestination
import app.launcher.control.MainThreadTask
import app.launcher.nav.BlockRegistry
import app.launcher.nav.NavAppCache
import app.launcher.nav.NavAppPicker
import app.launcher.nav.NavigationAppFinder
import app.launcher.nav.PickerDialogTask
import app.launcher.task.DispatchTask
import app.log.Logger
import app.savedstate.HostActivity
import app.log.LogHelper
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.lang.ref.WeakReference

/**
 * The host activity supplies the prefs, view binding, package manager and executor used
 * throughout; appRepository only provides the context for finding candidate navigation apps.
 */
class HomeCompanyNavigator(host: MainActivity, val appRepository: CacheCleaner) {
    val activity: MainActivity = host
    val widgetHost = DesktopWidgetHost(activity)
    var navAppLaunched: Boolean = false
    /**
     * Bumped on every refreshNavIcon call, with or without a saved app; the saved-app path passes
     * the new value to the icon task, e.g. the third refresh sends 3.
     */
    var refreshSequence: Int = 0

    fun clearSavedNavApp() {
        // apply() writes to disk later, but the in-memory prefs drop the key at once, so a
        // following loadSavedActivityInfo already sees no app.
        activity.prefs.edit().remove("nav_component").apply()
    }

    /**
     * Maps the saved package to a deep link or an explicit intent for the home or work route.
     * launched becomes true only when a start call reports success; every path that leaves it
     * false ends with the jump-failed toast.
     */
    fun navigateToDestination(type: NavDestination) {
        val savedActivityInfo = loadSavedActivityInfo()
        var launched = false

        // With no saved app, no routing is tried: the user gets a prompt, the dock is reset to
        // placeholders and the picker opens.
        if (savedActivityInfo == null) {
            ToastHelper.showResource(activity, false, R.string.nav_select_first)
            refreshNavIcon()
            pickNavApp()
            return
        }

        val packageName = savedActivityInfo.packageName
        // Packages the helper does not accept get their own toast and return before the generic
        // failure toast.
        if (!LauncherHelper.isNavigationPackage(packageName)) {
            Logger.w("回家/公司：当前导航无专题路由 pkg=$packageName")
            ToastHelper.showResource(activity, true, R.string.nav_no_special_route)
            return
        }

        // The trimmed copy is checked again because the branches below compare it exactly; an
        // empty string skips all of them and falls through to the failure toast.
        val packageName2 = packageName?.trim() ?: ""

        val packageName3 = packageName2

        if (packageName2.length != 0 && LauncherHelper.isNavigationPackage(packageName2)) {
            // This branch and the wecarnavi one match by substring, so longer package names also
            // hit them; the other branches need an exact name.
            if (packageName3.contains("com.autonavi.amapauto", false) || packageName3.contains("com.autonavi.amapautp", false) || packageName3 == "com.baidu.mapauto") {
                // The when covers both destinations, e.g. COMPANY gives dest=corp in the URI.
                val shortcutValue = when (type) {
                    NavDestination.HOME -> "home"
                    NavDestination.COMPANY -> "corp"
                }
                launched = LauncherHelper.launchUriInPackage(activity, "androidauto://navi2SpecialDest?dest=$shortcutValue", packageName3)
            } else if (packageName3 == "com.fenvevia.automap" || packageName3 == "com.fenvevia.naviauto") {
                // Same pattern with another scheme: HOME becomes the launch_go_home host.
                val shortcutValue = when (type) {
                    NavDestination.HOME -> "launch_go_home"
                    NavDestination.COMPANY -> "launch_go_company"
                }
                launched = LauncherHelper.launchUriInPackage(activity, "bydautomap://$shortcutValue", packageName3)
            } else if (packageName3 == "com.baidu.naviauto" || packageName3 == "com.baidu.BaiduMap") {
                // Unlike the first branch, COMPANY maps to addr=company here.
                val shortcutValue = when (type) {
                    NavDestination.HOME -> "home"
                    NavDestination.COMPANY -> "company"
                }
                launched = LauncherHelper.launchUriInPackage(activity, "baidumap://map/navi/common?addr=$shortcutValue", packageName3)
            } else if (packageName3 == "com.autonavi.minimap") {
                val shortcutValue = when (type) {
                    NavDestination.HOME -> "home"
                    NavDestination.COMPANY -> "corp"
                }
                launched = LauncherHelper.launchUriInPackage(activity, "amapuri://navi2SpecialDest?dest=$shortcutValue", packageName3)
            } else if (packageName3 == "com.fenvevia.launchermap") {
                // Only tried when this package is installed; otherwise launched stays false. The
                // route type travels as an extra on an explicit component, not in a URI.
                if (LauncherHelper.isPackageInstalled(activity, "com.fenvevia.launchermap")) {
                    val targetActivity = when (type) {
                        NavDestination.HOME -> "map_widget_route_type_go_home"
                        NavDestination.COMPANY -> "map_widget_route_type_goto_work"
                    }
                    val targetIntent = android.content.Intent("android.intent.action.MAIN")
                    targetIntent.setComponent(android.content.ComponentName("com.fenvevia.launchermap", "com.fenvevia.automap.activity.MainActivity"))
                    targetIntent.putExtra("map_widget_route_type", targetActivity)
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Called before startActivity, so it runs even when the start then throws.
                    Analytics.markAppLaunch()
                    // Any exception from startActivity, such as ActivityNotFoundException, is
                    // logged and turned into false instead of reaching the caller.
                    launched = runCatching {
                        activity.startActivity(targetIntent)
                        true
                    }.getOrElse { e ->
                        LogHelper.warn("launchermap failed: ", e.message, "NavHomeCompany")
                        false
                    }
                }
            } else if (packageName3.contains("wecarnavi", false) && LauncherHelper.isPackageInstalled(activity, packageName3)) {
                val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName3)
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // These extras are the same for every request; only isGoHome varies, true for
                    // HOME and false for COMPANY.
                    launchIntent.putExtra("pageType", 6)
                    launchIntent.putExtra("directNaviType", 0)
                    launchIntent.putExtra("avoidJam", false)
                    launchIntent.putExtra("noHighway", false)
                    launchIntent.putExtra("highwayFirst", false)
                    launchIntent.putExtra("noToll", false)
                    launchIntent.putExtra("roadPriority", false)
                    launchIntent.putExtra("shortTime", false)
                    launchIntent.putExtra("isGoHome", type == NavDestination.HOME)
                    launchIntent.putExtra("needCountDownAutoNavi", true)

                    Analytics.markAppLaunch()
                    launched = runCatching {
                        activity.startActivity(launchIntent)
                        true
                    }.getOrElse { false }
                }
            }
        }

        // Reaching the toast means no branch matched, the target was missing, or the start failed.
        if (launched) {
            return
        }
        ToastHelper.showResource(activity, true, R.string.nav_jump_failed)
    }

    /**
     * Starts the saved activity as a launcher entry in a new task; with no saved app it opens the
     * picker instead.
     */
    fun launchSavedNavApp() {
        val app = activity
        val savedActivityInfo = loadSavedActivityInfo()
        if (savedActivityInfo == null) {
            refreshNavIcon()
            pickNavApp()
            return
        }
        Analytics.markAppLaunch()
        val result = runCatching {
            val launchIntent = android.content.Intent("android.intent.action.MAIN")
            launchIntent.addCategory("android.intent.category.LAUNCHER")
            launchIntent.setComponent(android.content.ComponentName(savedActivityInfo.packageName, savedActivityInfo.name))
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(launchIntent)
        }
        // A thrown start forgets the choice before refreshNavIcon runs, so the dock shows the
        // placeholder state and the next tap goes to the picker.
        if (result.exceptionOrNull() != null) {
            clearSavedNavApp()
            refreshNavIcon()
            ToastHelper.showResource(app, false, R.string.nav_launch_failed)
        }
    }

    fun saveNavApp(info: ActivityInfo) {
        // Stored as packageName/name, the form loadSavedActivityInfo splits at the first slash.
        activity.prefs.edit().putString("nav_component", info.packageName + "/" + info.name).apply()
        refreshNavIcon()
    }

    /**
     * Both cases reset the dock views synchronously; only with a saved app is the real icon loaded
     * off the main thread.
     */
    fun refreshNavIcon() {
        val savedActivityInfo = loadSavedActivityInfo()
        if (savedActivityInfo == null) {
            refreshSequence++
            activity.binding.iconTen.setImageResource(R.drawable.ic_nav_drawable)
            activity.binding.iconTen.setImageTintList(null)
            // With no app saved, the second label shows the wallpaper manager text.
            activity.binding.textSeven.setVisibility(View.GONE)
            activity.binding.textSix.setVisibility(View.VISIBLE)
            activity.binding.textSix.setText(activity.getString(R.string.label_wallpaper_manager))
            activity.binding.iconEleven.setImageResource(R.drawable.ic_jia)
            activity.binding.iconTwelve.setImageResource(R.drawable.heart_icon_selector)
            updateIconTint()
            return
        }

        // Placeholders go in first so the views show a neutral state while the background load
        // runs.
        activity.binding.iconTen.setImageResource(R.drawable.ic_nav_drawable)
        activity.binding.iconTen.setImageTintList(null)
        activity.binding.textSeven.setVisibility(View.GONE)
        activity.binding.textSix.setVisibility(View.GONE)
        activity.binding.iconEleven.setImageResource(R.drawable.ic_jia)
        activity.binding.iconTwelve.setImageResource(R.drawable.heart_icon_selector)
        updateIconTint()

        // Pre-increment: the task gets the value the field now holds.
        val currentSequence = ++refreshSequence
        val packageName = savedActivityInfo.packageName
        val name = savedActivityInfo.name
        val packageManager = activity.packageManager

        try {
            // Executor.execute may throw, e.g. RejectedExecutionException; the catch keeps that
            // from reaching callers such as saveNavApp.
            activity.backgroundExecutor.execute(DispatchTask(this, packageManager, packageName, name, currentSequence, 8))
        } catch (e: Throwable) {
            // The placeholder icon set above stays when the task cannot be queued
        }
    }

    /**
     * Returns null for a missing or blank value. For a malformed value, or one whose activity
     * lookup throws or yields null, it also deletes the preference first.
     */
    fun loadSavedActivityInfo(): ActivityInfo? {
        val preferences = activity.prefs
        val value = preferences.getString("nav_component", null)
        val trimmedValue = value?.trim()?.toString()
        if (trimmedValue == null || trimmedValue.isBlank()) {
            return null
        }

        // limit 2 splits at the first slash only, so "a.b/a.b.Main" gives [a.b, a.b.Main]; "a.b"
        // or "a.b/" fail the check and are cleared.
        val parts = trimmedValue.split("/", limit = 2)
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            clearSavedNavApp()
            return null
        }

        // getActivityInfo throws NameNotFoundException for an uninstalled app or a removed
        // activity; runCatching turns that into null, which clears the choice.
        val result = runCatching {
            activity.packageManager.getActivityInfo(android.content.ComponentName(parts[0], parts[1]), 0)
        }
        val info = result.getOrNull()
        if (info == null) {
            clearSavedNavApp()
        }
        return info
    }

    /**
     * Opens the navigation app chooser at most once per 50 ms, preferring a dialog over a focused
     * live activity and otherwise starting a separate picker activity.
     */
    fun pickNavApp() {
        val picker = NavAppPicker
        val pickerDialog = picker.pickerDialog

        // With the dialog open, dismissNavPicker(false) is called and its result ignored.
        // Otherwise a true result from dismissNavPicker(true) ends the call without opening
        // anything.
        if (pickerDialog != null && pickerDialog.isOpen()) {
            LauncherHelper.dismissNavPicker(false)
        } else if (LauncherHelper.dismissNavPicker(true)) {
            return
        }

        val appContext = appRepository.appContext
        val navigationApps = NavigationAppFinder.findNavigationApps(appContext)
        // With no candidate apps the method stops before the time check, so this attempt does not
        // use up the 50 ms window.
        if (navigationApps.isEmpty()) {
            ToastHelper.showResource(activity, false, R.string.nav_no_available_app)
            return
        }

        val task = MainThreadTask(activity.applicationContext, 18)
        NavAppCache.executor.execute(task)

        val navAppPicker = activity
        val minNextPickTime = BlockRegistry
        // Check and store happen under one lock on BlockRegistry, so near-simultaneous calls
        // cannot both pass; calls at 1000 ms and 1030 ms let only the first through.
        synchronized(minNextPickTime) {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - BlockRegistry.lastLoadTime < 50L) {
                return
            }
            BlockRegistry.lastLoadTime = currentTime
        }

        Analytics.trackClick(AnalyticsEvent.NavAppPicker)
        // Held weakly so the picker's reference does not keep this navigator alive.
        NavAppPicker.pickerActivityRef = WeakReference(this)

        // The main activity counts only while it is not finishing or destroyed. It is then kept
        // only if it is also in the foreground and focused; otherwise a focused, live HostActivity
        // host is tried.
        val activeActivity = LauncherHelper.mainActivityRef?.get()?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) activity else null
        }

        var launcherActivity = activeActivity
        if (launcherActivity == null || !launcherActivity.isInForeground() || !launcherActivity.hasWindowFocus()) {
            launcherActivity = if (navAppPicker is HostActivity && !navAppPicker.isFinishing && !navAppPicker.isDestroyed && navAppPicker.hasWindowFocus()) navAppPicker else null
        }

        // No suitable window, so the picker starts as its own activity from the application
        // context.
        if (launcherActivity == null) {
            NavAppPicker.launchPickerActivity(navAppPicker.applicationContext)
        } else {
            val handler = NavAppPicker.mainHandler
            val task = PickerDialogTask(launcherActivity, 0, this)
            // On the main thread the dialog task runs at once; from other threads it is posted
            // ahead of everything queued.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.invoke()
            } else {
                handler.postAtFrontOfQueue(PostRunnable(15, task))
            }
        }
    }

    /**
     * Only iconEleven and iconTwelve take the theme text color; refreshNavIcon clears the tint on
     * iconTen.
     */
    fun updateIconTint() {
        val textColor = LauncherHelper.getThemeTextColor(activity)
        val tintList = android.content.res.ColorStateList.valueOf(textColor)
        activity.binding.iconEleven.setImageTintList(tintList)
        activity.binding.iconTwelve.setImageTintList(tintList)
    }

    /**
     * Draws any drawable into a square bitmap of dock_icon_size clipped to rounded corners. The
     * drawable is enlarged by 16% and centered, so its outer edges fall outside the clip.
     */
    fun makeRoundedIcon(source: Drawable): BitmapDrawable {
        val app = activity
        var iconSize = app.resources.getDimensionPixelSize(R.dimen.dock_icon_size)
        // Bitmap.createBitmap rejects sizes of zero or less, so such a dimension is raised to 1.
        if (iconSize < 1) {
            iconSize = 1
        }
        val cornerRadius = app.resources.getDimension(R.dimen.dock_icon_corner_radius)

        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val clipPath = Path()
        val rect = RectF(0f, 0f, iconSize.toFloat(), iconSize.toFloat())
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.clipPath(clipPath)

        // E.g. size 100: scaled 116, offset -8, bounds -8..108, so 8 px per side are clipped away.
        val scaledSize = (iconSize.toFloat() * 1.16f).toInt()
        val finalSize = if (scaledSize < iconSize) iconSize else scaledSize
        val offset = -((finalSize - iconSize) / 2)

        // Adaptive icons are drawn layer by layer, background then foreground, with the same
        // bounds; a null layer is skipped.
        if (source is AdaptiveIconDrawable) {
            val background = source.background?.mutate()

            background?.also {
                it.setBounds(offset, offset, offset + finalSize, offset + finalSize)
                it.draw(canvas)
            }

            val foreground = source.foreground?.mutate()

            foreground?.also {
                it.setBounds(offset, offset, offset + finalSize, offset + finalSize)
                it.draw(canvas)
            }
        } else {
            source.mutate().also {
                it.setBounds(offset, offset, offset + finalSize, offset + finalSize)
                it.draw(canvas)
            }
        }

        return BitmapDrawable(app.resources, bitmap)
    }
}
