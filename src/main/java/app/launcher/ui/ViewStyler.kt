package app.launcher.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.boot.themeTextColor

/** Gives a screen's texts the launcher's day or night text colour. */
object ViewStyler {
    fun style(context: Context, view: View) {
        when (view) {
            is TextView -> view.setTextColor(context.themeTextColor)
            is ViewGroup -> for (i in 0 until view.childCount) style(context, view.getChildAt(i))
        }
    }
}
