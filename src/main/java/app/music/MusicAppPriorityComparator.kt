package app.music

import android.content.pm.ResolveInfo

/** Higher [musicPackageRank] first; packages outside the known list rank 0. */
class MusicAppPriorityComparator : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int =
        b.activityInfo.packageName.musicPackageRank().compareTo(a.activityInfo.packageName.musicPackageRank())
}
