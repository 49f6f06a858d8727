/*
 * Holds the resolved apps from one refresh, as cached by NavAppCache.
 */
package app.launcher.nav

import android.content.pm.ResolveInfo

data class NavAppPickerSnapshot(val apps: List<ResolveInfo>)
