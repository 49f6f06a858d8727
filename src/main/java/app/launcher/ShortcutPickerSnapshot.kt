package app.launcher

import android.content.pm.ResolveInfo

/** The launchable apps the shortcut picker lists, sorted by label. */
typealias ShortcutPickerSnapshot = List<ResolveInfo>
