/*
 * Builds a one-argument predicate that compares values against a fixed key. Kind 0 also accepts
 * two "path:" keys whose paths match after normalizePath and lowercasing. Kind 1 matches an
 * ImageLoadJob's identityKey, and every other kind needs exact string equality.
 */
package app.localmusic

import app.launcher.ui.ImageLoadJob
import java.util.Locale
import kotlin.jvm.internal.Lambda

class KeyMatcher(val key: String, val kind: Int) : Lambda<Boolean>(1), Function1<Any?, Boolean> {
    override fun invoke(value: Any?): Boolean =
        when (kind) {
            0 -> { val t = value as String
                // Both "path:" prefixes are stripped, and each path goes through normalizePath and
                // Locale.ROOT lowercasing before the comparison.
                t == key || (key.startsWith("path:") && t.startsWith("path:") &&
                    LocalMusicIndex.normalizePath(key.removePrefix("path:")).lowercase(Locale.ROOT) ==
                    LocalMusicIndex.normalizePath(t.removePrefix("path:")).lowercase(Locale.ROOT)) ||
                    (key.startsWith("ms:") && t.startsWith("ms:") && key == t)
            }
            // Kind 1 compares a queued video-cache job's source key; any other kind needs an exact
            // string match.
            1 -> (value as ImageLoadJob).identityKey == key
            else -> value as String == key
        }
}
