/*
 * Checks ClearMatchingResult as a HashMap.compute function: it drops the entry whose first value
 * equals the one it was built with and keeps any other entry.
 */
package app.localmusic

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClearMatchingResultTest {
    @Test
    fun settledLikeIsClearedButANewerOneStays() {
        val pending = HashMap(mapOf("a" to CacheEntry(5, true), "b" to CacheEntry(9, false)))
        // compute removes a key when the function returns null, so "a" (5, matching the 5 given)
        // must come back null, while "b" (9) comes back equal.
        pending.compute("a") { key, entry -> ClearMatchingResult(5).invoke(key, entry) }
        pending.compute("b") { key, entry -> ClearMatchingResult(5).invoke(key, entry) }
        assertEquals(mapOf("b" to CacheEntry(9, false)), pending)
    }
}
