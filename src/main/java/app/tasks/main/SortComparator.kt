package app.tasks.main

import android.view.View

/** Orders views left to right; callers pass kind 1, the only order there is. */
class SortComparator(@Suppress("unused") private val kind: Int) : Comparator<View> {
    override fun compare(a: View, b: View): Int = a.left.compareTo(b.left)
}
