package app.launcher.ui

import android.content.ComponentName

/** One app of the running-apps grid: its component, the task stack it runs in and its label. */
data class RecentItem(
    val component: ComponentName,
    val stackId: String,
    val label: CharSequence,
)
