/*
 * Chooses and applies the app's UI language and keeps one cached localized context for it. The
 * choice is read from the "app_language" preference. A SYSTEM choice is resolved to AR, EN or ZH
 * from the device locale. wrapContext reuses AppContextHolder's cached context only while its
 * recorded language matches that resolution; otherwise createLocalizedContext builds a new one and
 * reports to onLanguageChanged, which drops the cache on a change and schedules a restart when the
 * device language changes while the app follows it. setLanguage stores a new choice, clears caches
 * and restarts. The companion also holds screen-shape, dark-schedule and hub-lookup helpers.
 */
package app.boot

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.Lifecycle
import app.boot.AppContextHolder.AR
import app.boot.AppContextHolder.EN
import app.boot.AppContextHolder.SYSTEM
import app.boot.AppContextHolder.ZH
import app.launcher.ui.HubSection
import app.launcher.ui.AppListHelper as LauncherApps
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import java.util.Calendar
import java.util.Locale

/**
 * The constructor is private, so outside code goes through the companion; prefs lives in the
 * companion, so every instance shares one SharedPreferences.
 */
class LanguageManager private constructor() {

    /**
     * Resolves the saved choice before checking the cache, so a saved "system" on an English
     * device compares as EN; a cached context tagged EN is then returned after its density is
     * healed, and otherwise a new context replaces the cache.
     */
    fun wrapContext(base: Context): Context {
        // Uses the application context so the cached wrapper is not tied to an activity, and falls
        // back to base when that is null.
        val appCtx = base.getApplicationContext() ?: base
        val resolved = resolveLanguage(appCtx, getSavedLanguage(appCtx))
        val cached = AppContextHolder.cachedContext
        if (cached != null && AppContextHolder.cachedContextLanguage == resolved) {
            PhoneMonitor.healDensity(cached)
            return cached
        }
        val wrapped = createLocalizedContext(appCtx)
        AppContextHolder.cachedContext = wrapped
        AppContextHolder.cachedContextLanguage = resolved
        return wrapped
    }

    /**
     * Copies the current configuration, sets a single locale and a left-to-right layout direction,
     * and returns a context built from it; any exception is logged and base itself is returned,
     * after one more attempt to heal its density.
     */
    fun createLocalizedContext(base: Context): Context {
        return runCatching {
            val language = getSavedLanguage(base)
            val config = Configuration(base.resources.configuration)
            val locale = when (language) {
                SYSTEM -> detectSystemLanguage(base).toLocale()
                else -> language.toLocale()
            }
            // Also changes the JVM default locale, so Locale-based formatting follows the same
            // language as the resources.
            Locale.setDefault(locale)
            config.setLocales(LocaleList(locale))
            setEnglishLocale(config)
            val wrapped = base.createConfigurationContext(config)
            PhoneMonitor.healDensity(wrapped)
            // Passes both the resolved language and the raw choice, so onLanguageChanged can tell
            // a system-following change from an explicit one.
            onLanguageChanged(base, if (language == SYSTEM) detectSystemLanguage(base) else language, language)
            wrapped
        }.onFailure {
            Log.e("BydLauncherLang", "wrap failed", it)
            runCatching { PhoneMonitor.healDensity(base) }
        }.getOrDefault(base)
    }

    /**
     * Records the resolved language and clears the cached context whenever it differs from the
     * previous one, so the next wrapContext builds a fresh context.
     */
    fun onLanguageChanged(context: Context, resolved: AppContextHolder, selected: AppContextHolder) {
        val previous = AppContextHolder.currentLanguage
        AppContextHolder.currentLanguage = resolved
        if (previous != resolved) {
            AppContextHolder.cachedContext = null
            AppContextHolder.cachedContextLanguage = null
        }
        // Only a change of the system language while following it needs a restart
        if (selected != SYSTEM) return
        // previous is null on the first call after process start, so the first resolution never
        // triggers a restart.
        if (previous == null || previous == resolved) return

        val appCtx = context.getApplicationContext() ?: context
        applyDefaultLocale(appCtx, selected)
        LauncherApps.clearCache()
        val newResolved = resolveLanguage(appCtx, getSavedLanguage(appCtx))
        // notifiedLanguage stops a second restart from being scheduled for the same language when
        // several contexts are built during one change.
        if (AppContextHolder.notifiedLanguage != newResolved) {
            AppContextHolder.notifiedLanguage = newResolved
            val completion = Handler(Looper.getMainLooper())
            // Both tasks go to the main looper, the restart at 280 ms and the process exit at 900
            // ms, so the restart is requested before the process ends.
            completion.postDelayed({ MainActivityLauncher.restartApp(appCtx) }, 280L)
            completion.postDelayed({ MainActivityLauncher.exitProcess() }, 900L)
        }
    }

    /**
     * Double-checked lazy setup: the volatile field is read without a lock, and only a caller that
     * still finds it null under the lock opens "launcher_prefs"; contexts passed on later calls
     * are not used.
     */
    fun getPrefs(context: Context): SharedPreferences {
        return prefs ?: synchronized(this) {
            prefs ?: (context.applicationContext ?: context).getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).also {
                prefs = it
            }
        }
    }

    /** Same as [getPrefs]. */
    fun prefs(context: Context): SharedPreferences = getPrefs(context)

    /** A context that shows the saved app language. */
    fun localize(context: Context): Context = wrapContext(context)

    /** The application context in the saved app language. */
    fun appContext(context: Context): Context = wrapContext(context.applicationContext ?: context)

    companion object {
        @Volatile
        private var prefs: SharedPreferences? = null

        val instance = LanguageManager()
        val defaultInstance = LanguageManager()

        // Static forwards to instance and the companion helpers, so callers need no
        // LanguageManager reference.
        fun getPrefs(context: Context): SharedPreferences = instance.getPrefs(context)
        fun prefs(context: Context): SharedPreferences = instance.getPrefs(context)
        fun preferences(context: Context): SharedPreferences = instance.getPrefs(context)
        fun wrapContext(context: Context): Context = instance.wrapContext(context)
        fun savedLanguage(context: Context): AppContextHolder = getSavedLanguage(context)
        fun systemLanguage(context: Context): AppContextHolder = detectSystemLanguage(context)
        fun isPortraitLayout(context: Context): Boolean = isPortraitScreen(context)

        /** The nav bar shows the reduced climate block on a portrait screen. */
        fun isCompactLayout(context: Context): Boolean = isPortraitScreen(context)

        fun localizedResources(context: Context, healDensity: Boolean): android.content.res.Resources =
            getOrientedResources(context, healDensity)
        fun getLocalizedResources(context: Context, healDensity: Boolean): android.content.res.Resources =
            getOrientedResources(context, healDensity)
        fun visibleSettingsActivity(): SettingsPanelActivity? = getActiveActivity()

        /**
         * The settings open in their activity: nothing in the program builds or shows the settings
         * overlay (PanelController.panelState), so the overlay path is only for an overlay already
         * on screen.
         */
        fun useSettingsActivity(): Boolean = true

        /** Every configuration the app builds keeps the left-to-right layout. */
        fun applyBaseCfg(config: Configuration) = setEnglishLocale(config)

        // commit writes synchronously, so the new choice is stored before the restart below;
        // currentLanguage is set to the resolved value, so "system" on an Arabic device records
        // AR.
        fun setLanguage(ctx: Context, language: AppContextHolder) {
            val appCtx = ctx.getApplicationContext() ?: ctx
            instance.getPrefs(appCtx).edit().putString("app_language", language.tag).commit()
            ComponentMonitor.resetCaches()
            applyDefaultLocale(appCtx, language)
            LauncherApps.clearCache()
            AppContextHolder.cachedContext = null
            AppContextHolder.cachedContextLanguage = null
            AppContextHolder.currentLanguage = resolveLanguage(appCtx, language)
            // An empty AppCompat locale list means follow the system; a failure here is ignored so
            // the restart still runs.
            runCatching {
                val locales = when (language) {
                    SYSTEM -> LocaleListCompat.getEmptyLocaleList()
                    else -> LocaleListCompat.forLanguageTags(language.languageTag)
                }
                AppCompatDelegate.setApplicationLocales(locales)
            }
            MainActivityLauncher.restartApp(appCtx)
        }

        fun resolveLanguage(context: Context, language: AppContextHolder): AppContextHolder {
            return if (language == SYSTEM) detectSystemLanguage(context) else language
        }

        fun resolveCurrentLanguage(manager: LanguageManager, context: Context): AppContextHolder {
            return resolveLanguage(context, getSavedLanguage(context))
        }

        fun applyLtrToView(view: View?) {
            if (view == null) return
            view.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        fun applyLtrToActivity(activity: android.app.Activity) {
            runCatching {
                activity.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
                activity.findViewById<View>(android.R.id.content)?.let { applyLtrToView(it) }
            }
        }

        // Only the language code is checked, so "en-GB" maps to EN; any other language, or no
        // locale at all, gives ZH.
        fun detectSystemLanguage(context: Context): AppContextHolder {
            val locale = getSystemLocale(context) ?: return ZH
            val lang = locale.language.lowercase(Locale.ROOT)
            return when {
                lang.startsWith("ar") -> AR
                lang.startsWith("en") -> EN
                lang.startsWith("zh") -> ZH
                else -> ZH
            }
        }

        // activeInstance holds a weak reference; an activity that is finishing or destroyed counts
        // as absent.
        fun getActiveActivity(): SettingsPanelActivity? {
            return SettingsPanelActivity.activeInstance?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        }

        // A window whose start is after its end wraps past midnight; an empty window falls back to 18:00-07:00
        fun isMinuteInRange(current: Int, start: Int, end: Int): Boolean {
            // Inputs are first clamped into 0..1439. Example: start 1320 (22:00) and end 360
            // (06:00) take the wrapping branch, so now 30 is inside and now 720 is not.
            val now = current.coerceIn(0, 1439)
            val s = start.coerceIn(0, 1439)
            val e = end.coerceIn(0, 1439)
            return when {
                s == e -> isMinuteInRange(now, 18 * 60, 7 * 60)
                s < e -> now in s until e
                else -> now >= s || now < e
            }
        }

        // Current local time becomes minutes since midnight, so 19:30 is 1170, and is tested
        // against the dark start and light start; stored values outside 0..1439 are replaced by
        // the 18:00 and 07:00 defaults.
        fun isScheduledDarkTime(context: Context): Boolean {
            val calendar = Calendar.getInstance()
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val nowMinute = hour * 60 + minute
            val manager = instance
            var scheduledMinute = manager.getPrefs(context).getInt("theme_schedule_dark_min", 18 * 60)
            if (scheduledMinute !in 0..1439) {
                scheduledMinute = 18 * 60
            }
            var lightMinute = manager.getPrefs(context).getInt("theme_schedule_light_min", 7 * 60)
            if (lightMinute !in 0..1439) {
                lightMinute = 7 * 60
            }
            return isMinuteInRange(nowMinute, scheduledMinute, lightMinute)
        }

        // Compares the measured screen sides; only when they are equal does the configuration's
        // orientation flag decide.
        fun isPortraitScreen(context: Context): Boolean {
            val (width, height) = getScreenSize(context)
            return if (width != height) width < height else context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }

        // True only when the settings activity is alive and its lifecycle is STARTED or RESUMED.
        fun isActivityStarted(): Boolean {
            return SettingsPanelActivity.activeInstance?.get()?.takeUnless { it.isFinishing || it.isDestroyed }?.let {
                val state = it.lifecycle.currentState
                state >= Lifecycle.State.STARTED
            } == true
        }

        // Returns the context's own resources when their orientation already matches the measured
        // shape; otherwise builds a context with the orientation forced, so orientation qualifiers
        // follow the physical screen.
        fun getOrientedResources(context: Context, healDensity: Boolean): android.content.res.Resources {
            val orientation = if (isPortraitScreen(context)) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
            if (context.resources.configuration.orientation == orientation) return context.resources
            val config = Configuration(context.resources.configuration).apply { this.orientation = orientation }
            val oriented = context.createConfigurationContext(config)
            if (healDensity) {
                PhoneMonitor.healDensity(oriented)
            }
            return oriented.resources
        }

        // Only the layout direction is taken from English; strings still follow the chosen locale,
        // so Arabic text keeps a left-to-right layout.
        fun setEnglishLocale(config: Configuration) {
            config.setLayoutDirection(Locale.ENGLISH)
        }

        // A failed read, a missing or empty value and any unknown tag all give SYSTEM.
        fun getSavedLanguage(context: Context): AppContextHolder {
            val saved = runCatching { instance.getPrefs(context).getString("app_language", "system") }.getOrDefault("system")
            return when (saved) {
                "zh" -> ZH
                "en" -> EN
                "ar" -> AR
                "system", "", null -> SYSTEM
                else -> SYSTEM
            }
        }

        // Falls back to the display metrics when the reported size is square
        fun getScreenSize(context: Context): Pair<Int, Int> {
            var size = LauncherSystemBars.getRealScreenSize(context)
            if (size.first == size.second) {
                val metrics = context.resources.displayMetrics
                if (metrics.widthPixels != metrics.heightPixels) {
                    // Prefers the display metrics when they are not square; otherwise keeps the
                    // real size but raises any zero side to 1.
                    size = Pair(metrics.widthPixels.coerceAtLeast(1), metrics.heightPixels.coerceAtLeast(1))
                } else {
                    size = Pair(size.first.coerceAtLeast(1), size.second.coerceAtLeast(1))
                }
            }
            return size
        }

        // Builds a throwaway context in the requested language to resolve one string, without
        // touching the cache or the default locale; SYSTEM uses the device locale, or simplified
        // Chinese when none is found, and any failure formats the string from the given context
        // instead.
        fun getStringForLanguage(context: Context, language: AppContextHolder, resId: Int, vararg args: Any?): String {
            return runCatching {
                val locale = when (language) {
                    SYSTEM -> getSystemLocale(context) ?: Locale.SIMPLIFIED_CHINESE
                    else -> language.toLocale()
                }
                val config = Configuration(context.resources.configuration)
                config.setLocales(LocaleList(locale))
                setEnglishLocale(config)
                val localized = context.createConfigurationContext(config)
                if (args.isEmpty()) localized.getString(resId) else localized.getString(resId, *args)
            }.getOrElse { if (args.isEmpty()) context.getString(resId) else context.getString(resId, *args) }
        }

        // Sets the JVM default locale without rebuilding any context, then resets
        // LunarDateFormatter's cache after the locale change.
        fun applyDefaultLocale(context: Context, language: AppContextHolder) {
            val locale = when (language) {
                SYSTEM -> detectSystemLanguage(context).toLocale()
                else -> language.toLocale()
            }
            Locale.setDefault(locale)
            LunarDateFormatter.resetCache()
        }

        // Prefers the system-wide Resources locale list, which no app-level override changes; if
        // it is empty or throws, the given context's first locale is used, and null comes back
        // only when both fail.
        fun getSystemLocale(context: Context): Locale? {
            val systemLocale = runCatching {
                val locales = android.content.res.Resources.getSystem().configuration.locales
                if (locales.size() > 0) locales[0] else null
            }.getOrNull()
            return systemLocale ?: runCatching {
                context.resources.configuration.locales[0]
            }.getOrNull()
        }

        // Blank or null names give null. Several names map to AdvancedHub; any other name is tried
        // as a HubSection constant, and an unknown one yields null instead of throwing.
        fun hubForName(name: String?): HubSection? {
            if (name == null || name.isBlank()) return null
            return when (name) {
                "BootTasksHub" -> HubSection.GeneralHub
                "System", "NavAc", "Other" -> HubSection.AdvancedHub
                "FileReceive" -> HubSection.Extras
                "Software" -> HubSection.AdvancedHub
                else -> runCatching { HubSection.valueOf(name) }.getOrNull()
            }
        }
    }
}
