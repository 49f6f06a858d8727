package app.launcher.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** One forecast day row of the weather card: day label, condition icon and high temperature. */
class DayHolder(
    val rootView: View,
    val titleView: TextView,
    val iconView: ImageView,
    val tempView: TextView,
)
