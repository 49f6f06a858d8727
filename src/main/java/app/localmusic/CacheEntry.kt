package app.localmusic

/** A like or unlike not yet reflected in the cached list; [id] is its version, the newest wins. */
data class CacheEntry(val id: Long, val isLiked: Boolean) {
    val time: Long get() = id
    val liked: Boolean get() = isLiked
}

typealias LikeOverride = CacheEntry
