package app.lyrics

import android.graphics.Typeface

/** Typefaces shared by the lyric views, so each one is created once. */
object LyricCipher {
    @Volatile var cachedSource: Typeface? = null
    @Volatile var cachedTypeface: Typeface? = null
    @Volatile var cachedMedium: Typeface? = null
    @Volatile var cachedRegular: Typeface? = null
}
