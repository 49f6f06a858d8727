/*
 * Moves a key into place in a caller's list of preference keys. Entries matched by KeyMatcher are
 * removed first, then the key is inserted at the index that ActivityLauncher.insertionIndex
 * computes.
 */
package app.launcher.nav

import android.content.Context
import app.launcher.ActivityLauncher
import app.localmusic.KeyMatcher

/**
 * [PrefKeyAppender] (Context, String) → `(MutableList<String>) -> Any?`：
 * 先按 [KeyMatcher] 移除匹配 key 的旧条目，再把 key 插到 [ActivityLauncher.insertionIndex] 给出的位置。
 */
class PrefKeyAppender(
    private val context: Context,
    private val key: String,
    private val kind: Int,
) : (MutableList<String>) -> Any? {

    override fun invoke(keys: MutableList<String>): Any? {
        when (kind) {
            0 -> {
                // The three kinds differ only in the KeyMatcher mode. The list is changed in place
                // and Unit is returned.
                keys.removeAll(KeyMatcher(key, 2))
                // The index is computed on the list after removal, and it must lie within
                // 0..keys.size or add throws.
                keys.add(ActivityLauncher.insertionIndex(context, keys), key)
                return Unit
            }
            1 -> {
                keys.removeAll(KeyMatcher(key, 3))
                keys.add(ActivityLauncher.insertionIndex(context, keys), key)
                return Unit
            }
            else -> {
                keys.removeAll(KeyMatcher(key, 4))
                keys.add(ActivityLauncher.insertionIndex(context, keys), key)
                return Unit
            }
        }
    }
}
