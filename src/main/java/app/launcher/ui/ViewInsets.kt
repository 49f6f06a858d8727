package app.launcher.ui

import android.view.View

/** Keeps a window's content clear of the navigation bar below it. */
object ViewInsets {
    /** Sets the bottom padding to bottom (the nav bar height, or 0), keeping the other sides. */
    @JvmStatic
    fun apply(view: View, bottom: Int) {
        if (view.paddingBottom == bottom) return
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
    }
}
