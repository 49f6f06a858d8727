package app.boot

import android.content.Context
import java.util.Locale

/**
 * The app languages (stored under [tag] as "app_language") and the process-wide cache of the
 * context localized to the resolved one.
 */
enum class AppContextHolder(val tag: String, val languageTag: String) {
    ZH("zh", "zh-CN"),
    EN("en", "en"),
    AR("ar", "ar"),
    SYSTEM("system", "");

    /** SYSTEM has no locale of its own; callers resolve it first, so it gives the default. */
    fun toLocale(): Locale = when (this) {
        ZH -> Locale.SIMPLIFIED_CHINESE
        EN -> Locale.ENGLISH
        AR -> Locale.forLanguageTag("ar")
        SYSTEM -> Locale.getDefault()
    }

    companion object {
        @Volatile @JvmField var cachedContext: Context? = null
        @Volatile @JvmField var cachedContextLanguage: AppContextHolder? = null
        @Volatile @JvmField var currentLanguage: AppContextHolder? = null
        @Volatile @JvmField var notifiedLanguage: AppContextHolder? = null

        val manager: app.boot.LanguageManager
            get() = app.boot.LanguageManager.instance
        val languageManager: app.boot.LanguageManager
            get() = app.boot.LanguageManager.instance
        @get:JvmName("languageManagerInstance")
        val LanguageManager: app.boot.LanguageManager
            get() = app.boot.LanguageManager.instance
        val ContextUtils: app.boot.LanguageManager
            get() = app.boot.LanguageManager.instance
        val DEFAULT: app.boot.LanguageManager
            get() = app.boot.LanguageManager.defaultInstance

        fun wrap(context: Context): Context = app.boot.LanguageManager.instance.wrapContext(context)
        fun localize(context: Context): Context = app.boot.LanguageManager.instance.wrapContext(context)
        fun localized(context: Context): Context = app.boot.LanguageManager.instance.wrapContext(context)
        fun localizedContext(context: Context): Context = app.boot.LanguageManager.instance.wrapContext(context)
    }
}
