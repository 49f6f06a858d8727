package app.localmusic

/** A LinkedHashMap that drops its least recently used entry beyond [maxEntries]. Callers lock it themselves. */
class LruBitmapCache<K, V>(
    private val maxEntries: Int,
    loadFactor: Float,
    accessOrder: Boolean,
    kind: Int,
) : LinkedHashMap<K, V>(16, loadFactor, accessOrder) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > maxEntries
}
