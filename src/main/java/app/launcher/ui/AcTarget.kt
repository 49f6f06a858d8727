package app.launcher.ui

import android.content.pm.ResolveInfo

/** One loaded list of launchable apps (one entry per package), as the app drawer shows it. */
class AcTarget(val apps: List<ResolveInfo>) {
    val items: List<ResolveInfo> get() = apps
}
