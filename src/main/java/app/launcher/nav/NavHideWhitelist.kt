/*
 * Holds the set of package names on the navigation-bar hide whitelist. The names are read from the
 * launcher_prefs shared preferences, where they are stored one per line. isPackageWhitelisted
 * loads them lazily on first use. After that it answers from the in-memory set until loadWhitelist
 * is called again.
 */
package app.launcher.nav

import android.content.Context

object NavHideWhitelist {
    @JvmField @Volatile var initialized = false
    @JvmField @Volatile var whitelist: Set<String> = emptySet()

    fun isPackageWhitelisted(context: Context, pkg: String?): Boolean {
        // Null, blank and the launcher's own package always answer false, without loading the
        // preferences.
        if (pkg == null || pkg.isBlank()) return false
        val launcherPkg = "com.fenvevia.qiangu.launcher"
        if (pkg == launcherPkg) return false
        if (!initialized) {
            loadWhitelist(context)
        }
        return whitelist.contains(pkg)
    }

    fun loadWhitelist(context: Context) {
        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("nav_hide_whitelist_packages", "")
        val split = (raw ?: "").split("\n")
        val trimmed = ArrayList<String>(split.size)
        for (s in split) {
            // Each line is trimmed. For example, " a.b \n\nc.d" gives "a.b", "" and "c.d", and the
            // empty entry is dropped below.
            trimmed.add(s.trim().toString())
        }
        val nonEmpty = ArrayList<String>()
        for (pkg in trimmed) {
            if (pkg.length > 0) {
                val pkgVal = "com.fenvevia.qiangu.launcher"
                if (pkg != pkgVal) {
                    nonEmpty.add(pkg)
                }
            }
        }
        // The set is written before the flag, so a thread that sees initialized as true also sees
        // the loaded set.
        whitelist = nonEmpty.toSet()
        initialized = true
    }
}
