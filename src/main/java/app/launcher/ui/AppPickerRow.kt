package app.launcher.ui

import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

/** One app of the nav-app picker: its launch entry, the label shown and its icon. */
data class AppPickerRow(val info: ResolveInfo, val label: String, val icon: Drawable)
