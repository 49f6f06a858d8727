/*
 * Adapts LocalMusicIndex.resolveKey into a one-argument function bound to owner; both branches
 * cast the value to String identically.
 */
package app.localmusic

import kotlin.jvm.internal.Lambda

class DbKeyMapper(val owner: LocalMusicTrack, val kind: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? =
        when (kind) {
            0 -> LocalMusicIndex.resolveKey(owner, value as String)
            else -> LocalMusicIndex.resolveKey(owner, value as String)
        }
}
