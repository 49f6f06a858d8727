package app.launcher

import android.content.pm.ResolveInfo

/** The launcher's app list, wrapped so it can be published as one volatile reference. */
data class LauncherSnapshot(val apps: List<ResolveInfo>)
