/*
 * Sorts music-app rows in three tiers by package id, then breaks ties inside a tier with the
 * priority comparator it is given, then with collator order of labels.
 */
package app.music

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import java.text.Collator

/**
 * The music list's order: the built-in player, then the vehicle's player, then [priority], then
 * the label through [collator].
 */
class MusicAppComparator(
    private val priority: Comparator<ResolveInfo>,
    private val collator: Collator,
    private val context: Context,
    private val packageManager: PackageManager,
) : Comparator<ResolveInfo> {
    private fun slot(info: ResolveInfo): Int = when (info.activityInfo.packageName.trim()) {
        "__builtin_local_music__" -> 0
        "__vehicle_multimedia__", "com.fenvevia.mediacenter" -> 1
        else -> 2
    }

    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        // For example, the vehicle player (slot 1) sorts before any third-party app (slot 2),
        // whatever the priority says.
        val bySlot = slot(a).compareTo(slot(b))
        if (bySlot != 0) return bySlot
        val byPriority = priority.compare(a, b)
        if (byPriority != 0) return byPriority
        // Equal labels give 0 here, because there is no package-name fallback as in
        // LabelComparator.
        return collator.compare(a.loadLabel(packageManager).toString(), b.loadLabel(packageManager).toString())
    }
}
