package app.lyrics

import android.graphics.Typeface
import android.widget.PopupWindow

/** Typefaces shared by the lyric views, so each one is created once. */
object LyricCipher {
    @Volatile var cachedSource: Typeface? = null
    @Volatile var cachedTypeface: Typeface? = null
    @Volatile var cachedMedium: Typeface? = null
    @Volatile var cachedRegular: Typeface? = null

    /** The lyric window's open options popup and its outline switch (null until read from prefs). */
    @Volatile var activePopup: PopupWindow? = null
    @Volatile var outlineEnabledCache: Boolean? = null

    var outlineEnabled: Boolean
        get() = outlineEnabledCache ?: true
        set(value) { outlineEnabledCache = value }
}
