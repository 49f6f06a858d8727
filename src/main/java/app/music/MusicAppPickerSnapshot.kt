/*
 * Holds the ordered app list that the loader caches and the adapter shows.
 */
package app.music

import android.content.pm.ResolveInfo

data class MusicAppPickerSnapshot(val apps: List<ResolveInfo>)
