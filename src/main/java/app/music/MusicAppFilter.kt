/*
 * Predicate that accepts a package name matching target; names already in seen are always
 * rejected, and variant picks the matching rule.
 */
package app.music

import java.util.LinkedHashSet

class MusicAppFilter(val seen: LinkedHashSet<String>, val target: String, val variant: Int) : (String) -> Boolean {
    override fun invoke(packageName: String): Boolean {
        val p = packageName
        return when (variant) {
            0 -> !seen.contains(p) &&
                (p.trim() != "__builtin_local_music__") &&
                (p == target || MusicAppRegistry.samePackageFamily(target, p))
            else -> !seen.contains(p) && (target == p || if (MembershipStatus.isSpecialPackage(target) || MembershipStatus.isSpecialPackage(p)) {
                MembershipStatus.matchesSpecialPackage(target, p)
            } else {
                MusicAppRegistry.samePackageFamily(target, p)
            })
        }
    }
}
