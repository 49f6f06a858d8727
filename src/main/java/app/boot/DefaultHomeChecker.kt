/*
 * Resolves the activity that handles the HOME intent and compares its package with this app's, so
 * the result is true only when this launcher is the default home.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/** Whether this launcher is the system's current default home app. */
object DefaultHomeChecker {
    fun isDefaultHome(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // A null resolution counts as not being the default home.
        val resolved = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            ?: return false
        return resolved.activityInfo?.packageName == context.packageName
    }
}
