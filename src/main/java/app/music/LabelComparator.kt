package app.music

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import java.text.Collator

/**
 * Orders app rows by their label through [collator], then by package name. [kind] names the list
 * it sorts (0 music picker, 3 navigation apps, 4 PiP apps); all sort the same way.
 */
class LabelComparator(
    private val collator: Collator,
    private val packageManager: PackageManager,
    private val kind: Int,
) : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        val byLabel = collator.compare(a.loadLabel(packageManager).toString(), b.loadLabel(packageManager).toString())
        if (byLabel != 0) return byLabel
        return a.activityInfo.packageName.compareTo(b.activityInfo.packageName)
    }
}
