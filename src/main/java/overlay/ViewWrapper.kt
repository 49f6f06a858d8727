package overlay

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** Gives overlay and popup content a ViewGroup root. */
object ViewWrapper {
    /**
     * Returns [view] itself when it is a ViewGroup and [reuseGroup] allows it; otherwise a new
     * FrameLayout holding [view] at its own layout size.
     */
    @JvmStatic
    fun wrap(view: View, reuseGroup: Boolean): ViewGroup {
        if (reuseGroup && view is ViewGroup) return view
        val params = view.layoutParams
        return FrameLayout(view.context).apply {
            addView(
                view,
                FrameLayout.LayoutParams(
                    params?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                    params?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }
}
