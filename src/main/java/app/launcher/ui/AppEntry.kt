/*
 * Holds one launchable app as its resolve info plus display label, with equals and hashCode both
 * built from those two values.
 */
package app.launcher.ui

import android.content.pm.ResolveInfo

/**
 * 应用入口：解析信息与显示名称。
 */
class AppEntry(
    val info: ResolveInfo,
    val label: String,
) : AppListEntry {
    /**
     * Folds the two hashes with the usual 31 multiplier, so entries that are equal under equals
     * below also hash alike.
     */
    override fun hashCode(): Int {
        var result = info.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun toString(): String = "App(info=$info, label=$label)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppEntry) return false
        if (info != other.info) return false
        if (label != other.label) return false
        return true
    }
}
