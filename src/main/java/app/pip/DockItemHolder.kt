package app.pip

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * A card or hub view moved into the PiP dock, with what [DockManager.restoreViews] needs to put
 * it back: its original parent [group], a copy of its layout [params] and its [visibility].
 */
class DockItemHolder(
    val view: View,
    val group: ViewGroup,
    val params: ViewGroup.LayoutParams,
    val visibility: Int,
    val isCard: Boolean,
) {
    /** The look a compact hub tile takes in the dock is undone from these: padding, gravity, background. */
    val padding = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
    val gravity = (view as? LinearLayout)?.gravity
    val background: Drawable? = view.background

    /** Each child's width, height and top margin (the icon sizes and text margins the dock sets). */
    val childSizes: List<Pair<View, IntArray>> = ArrayList<Pair<View, IntArray>>().also { out ->
        fun walk(v: View) {
            if (v !== view) v.layoutParams?.let { lp ->
                out.add(v to intArrayOf(lp.width, lp.height, (lp as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0))
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
    }

    /** Puts back the look saved above. */
    fun restoreLook() {
        view.setPadding(padding[0], padding[1], padding[2], padding[3])
        gravity?.let { (view as LinearLayout).gravity = it }
        view.background = background
        for ((child, size) in childSizes) {
            val lp = child.layoutParams ?: continue
            lp.width = size[0]
            lp.height = size[1]
            (lp as? ViewGroup.MarginLayoutParams)?.topMargin = size[2]
            child.layoutParams = lp
        }
    }
}
