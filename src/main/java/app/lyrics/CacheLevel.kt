package app.lyrics

/** How long fetched lyrics stay in the cache (pref lyric_cache_days); Forever is -1, Off keeps nothing. */
enum class CacheLevel(val days: Int) {
    Off(0),
    Day1(1),
    Day7(7),
    Days30(30),
    Forever(-1),
}

/** The cache choices under the name the settings panel uses. */
typealias LyricCacheOption = CacheLevel
