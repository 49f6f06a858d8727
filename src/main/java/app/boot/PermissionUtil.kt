package app.boot

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat

/** The launcher's runtime permissions and the head unit's own (OEM) desktop, as an app entry. */
object PermissionUtil {
    private const val REQUEST_MISSING = 1001

    /** The OEM desktop, or null when the head unit has none besides this launcher. */
    fun findSystemDesktop(context: Context): ComponentName? = DesktopWarmer.findOemDesktop(context)

    fun getSystemPermission(context: Context): ComponentName? = findSystemDesktop(context)

    fun findGearResult(context: Context): ComponentName? = findSystemDesktop(context)

    fun loadSystemDesktopIcon(context: Context): Drawable? {
        val component = findSystemDesktop(context) ?: return null
        return runCatching { context.packageManager.getActivityIcon(component) }.getOrNull()
    }

    fun defaultIcon(context: Context): Drawable? = loadSystemDesktopIcon(context)

    fun hasStoragePermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

    /** Asks for the runtime permissions still missing; false when none is missing. */
    fun requestMissing(activity: Activity): Boolean {
        val missing = getMissingPermissions(activity)
        if (missing.isEmpty()) return false
        activity.requestPermissions(missing.toTypedArray(), REQUEST_MISSING)
        return true
    }
}
