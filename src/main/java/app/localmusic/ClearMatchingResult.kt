/*
 * Returns null for the entry whose id equals excludedId. Any other entry, and null, passes through
 * unchanged.
 */
package app.localmusic

class ClearMatchingResult(val excludedId: Long) : (String, CacheEntry?) -> CacheEntry? {
    override fun invoke(key: String, entry: CacheEntry?): CacheEntry? {
        return if (entry != null && entry.id == excludedId) null else entry
    }
}
