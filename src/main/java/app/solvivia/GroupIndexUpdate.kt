package app.solvivia

import kotlin.jvm.internal.Ref

/** Remembers the tab the option picker shows (kind 0 actions, 1 conditions). */
class GroupIndexUpdate(private val groupIndex: Ref.IntRef, private val kind: Int) : (Int) -> Unit {
    override fun invoke(group: Int) {
        groupIndex.element = group
    }
}
