package app.launcher.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import app.boot.LauncherHelper
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File

/**
 * The launcher's prompt dialogs (all shown through [PopupController]) and the shared storage
 * helpers of the wallpaper and file-receive folders.
 */
object DialogHelper {
    private const val TAG = "DialogHelper"

    const val WALLPAPER_DIR = "/storage/emulated/0/QGZM/Wallpapers"
    const val RECEIVE_DIR = "/storage/emulated/0/QGZM/Received"

    // ---- the last wallpaper bitmap shown, reused while the same file stays current ----

    @Volatile @JvmField var lastBitmapKey: String? = null
    @Volatile @JvmField var lastBitmap: Bitmap? = null
    @Volatile @JvmField var fallbackBitmap: Bitmap? = null

    /** Set while an app-details screen is being opened from the app list. */
    @Volatile @JvmField var detailsLaunching = false

    // ---- dialogs ----

    /** The activity a prompt is shown on: the context itself, or else the live desktop. */
    private fun hostOf(context: Context): HostActivity? {
        val host = context as? HostActivity ?: LauncherHelper.mainActivityRef?.get() ?: return null
        return if (host.isFinishing || host.isDestroyed) null else host
    }

    @JvmStatic
    fun showDialog(
        context: Context,
        title: String,
        message: CharSequence?,
        contentView: View? = null,
        level: AlertLevel = AlertLevel.INFO,
        positiveText: String? = null,
        positiveListener: DialogInterface.OnClickListener? = null,
        negativeText: String? = null,
        negativeListener: DialogInterface.OnClickListener? = null,
        neutralText: String? = null,
        neutralListener: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true,
        dialogWidth: Int = 0
    ): AppDialog? {
        val host = hostOf(context) ?: return null
        return PopupController.showPromptDialog(
            host,
            title = title,
            message = message,
            contentView = contentView,
            level = level,
            positiveText = positiveText,
            positiveListener = positiveListener,
            negativeText = negativeText,
            negativeListener = negativeListener,
            neutralText = neutralText,
            neutralListener = neutralListener,
            cancelable = cancelable,
            dialogWidth = dialogWidth
        )
    }

    @JvmStatic
    fun showAlert(
        context: Context,
        title: String,
        message: CharSequence?,
        contentView: View? = null,
        level: AlertLevel = AlertLevel.INFO,
        positiveText: String? = null,
        positiveListener: DialogInterface.OnClickListener? = null,
        negativeText: String? = null,
        negativeListener: DialogInterface.OnClickListener? = null,
        dialogWidth: Int = 0
    ): AppDialog? = showDialog(
        context, title, message, contentView, level, positiveText, positiveListener, negativeText, negativeListener,
        dialogWidth = dialogWidth
    )

    @JvmStatic
    fun showPrompt(
        context: Context,
        title: String,
        message: CharSequence?,
        contentView: View? = null,
        level: AlertLevel = AlertLevel.INFO,
        positiveText: String? = null,
        positiveListener: DialogInterface.OnClickListener? = null,
        negativeText: String? = null,
        negativeListener: DialogInterface.OnClickListener? = null
    ): AppDialog? = showDialog(
        context, title, message, contentView, level, positiveText, positiveListener, negativeText, negativeListener
    )

    @JvmStatic
    fun showAlertDialog(
        context: Context,
        title: String,
        message: CharSequence?,
        contentView: View? = null,
        level: AlertLevel = AlertLevel.INFO,
        positiveText: String? = null,
        positiveListener: DialogInterface.OnClickListener? = null,
        negativeText: String? = null,
        negativeListener: DialogInterface.OnClickListener? = null
    ): AppDialog? = showDialog(
        context, title, message, contentView, level, positiveText, positiveListener, negativeText, negativeListener
    )

    /** A yes/no prompt: the positive button confirms, the negative one only closes. */
    @JvmStatic
    fun showMessageDialog(
        context: Context,
        title: String,
        message: CharSequence?,
        positiveText: String? = null,
        onPositive: DialogInterface.OnClickListener? = null,
        negativeText: String? = null,
        level: AlertLevel = AlertLevel.WARNING
    ): AppDialog? = showDialog(
        context, title, message, null, level, positiveText, onPositive, negativeText, null
    )

    /** A notice with only an OK button. */
    @JvmStatic
    fun showMessage(context: Context, title: String, message: CharSequence?): AppDialog? =
        showDialog(context, title, message, null, AlertLevel.INFO, context.getString(R.string.confirm_ok))

    /** A dialog around a custom content view, closed from the view itself or by tapping outside. */
    @JvmStatic
    fun showContentDialog(context: Context, title: String, contentView: View): AppDialog? =
        showDialog(context, title, null, contentView, AlertLevel.NONE)

    @JvmStatic
    fun showConfirmDialog(
        context: Context,
        title: String,
        message: CharSequence?,
        inputHint: View? = null,
        alertLevel: AlertLevel = AlertLevel.WARNING,
        primaryLabel: String? = null,
        primaryAction: DialogInterface.OnClickListener? = null,
        secondaryLabel: String? = null,
        focusTarget: DialogInterface.OnClickListener? = null
    ): AppDialog? = showDialog(
        context, title, message, inputHint, alertLevel, primaryLabel, primaryAction, secondaryLabel, focusTarget
    )

    // ---- sizes ----

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dp(context: Context, dp: Int): Int = dpToPx(context, dp)

    /** The plain width of a prompt dialog on [activity], before a caller widens it. */
    fun baseDialogWidth(activity: HostActivity): Int = AppUtils.defaultWidth(activity)

    // ---- starting other apps ----

    /** Starts an activity of another app by class name; false when it is missing or refuses. */
    @JvmStatic
    fun startComponent(context: Context, packageName: String, className: String): Boolean {
        return try {
            context.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .setComponent(ComponentName(packageName, className))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "start $packageName/$className failed", e)
            false
        }
    }

    // ---- storage folders ----

    @JvmStatic
    fun getWallpaperBaseDir(): File = File(WALLPAPER_DIR)

    @JvmStatic
    fun getReceiveBaseDir(): File = File(RECEIVE_DIR)

    /** Android 11+ needs all-files access for the shared QGZM folders. */
    @JvmStatic
    fun hasFileAccess(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= 30) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    @JvmStatic
    fun canAccessStorage(context: Context): Boolean =
        hasFileAccess(context) || ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    /** Reading is allowed but files outside media types cannot be listed or written. */
    @JvmStatic
    fun isStorageLimited(context: Context): Boolean = !hasFileAccess(context) && canAccessStorage(context)

    /** The folder itself when it exists or can be made, else null. */
    @JvmStatic
    fun resolveSubfolder(context: Context, dir: File): File? {
        if (dir.isDirectory) return dir
        return try {
            if (dir.mkdirs() || dir.isDirectory) dir else null
        } catch (e: SecurityException) {
            null
        }
    }

    @JvmStatic
    fun ensureWallpaperDir(context: Context): Boolean = resolveSubfolder(context, getWallpaperBaseDir()) != null

    @JvmStatic
    fun prepareWallpaperDir(context: Context) {
        ensureWallpaperDir(context)
    }

    /** The files of a folder, folders first then by name; an unreadable folder gives none. */
    @JvmStatic
    fun listFilesIn(context: Context, dir: File): List<File> {
        val files = dir.listFiles() ?: return emptyList()
        return files.filter { !it.isHidden }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
    }

    /** A wallpaper file as it stands in the wallpaper folder, or null when it is not there. */
    @JvmStatic
    fun resolveWallpaperFile(context: Context, file: File?): File? {
        if (file == null) return null
        val candidate = if (file.isAbsolute) file else File(getWallpaperBaseDir(), file.path)
        return if (candidate.isFile) candidate else null
    }

    /** A storage path shown to the user, relative to the shared storage root it lies in. */
    @JvmStatic
    fun displayPath(context: Context, path: String): String {
        val root = Environment.getExternalStorageDirectory().absolutePath
        return if (path.startsWith("$root/")) path.substring(root.length + 1) else path
    }

    /** Explains where the wallpaper folder is and which access it needs. */
    @JvmStatic
    fun storageHelpText(context: Context): String =
        context.getString(R.string.wallpaper_album_permission_message, displayPath(context, WALLPAPER_DIR))

    @JvmStatic
    fun messageAnchor(context: Context): String = storageHelpText(context)

    // ---- list states ----

    /** Shows the empty text in place of the list, or the list when it has rows. */
    @JvmStatic
    fun setEmptyVisible(list: View, emptyView: View, empty: Boolean) {
        list.visibility = if (empty) View.GONE else View.VISIBLE
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
    }
}
