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
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.view.WindowManager
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.boot.LauncherHelper
import app.savedstate.HostActivity
import app.settings.SettingsTheme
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

    /** The app list was showing when an app-details screen was opened from it. */
    @Volatile @JvmField var reopenAfterDetails = false

    // ---- dialogs ----

    /** A prompt dialog is on screen. */
    @JvmStatic
    val isShowing: Boolean
        get() = PopupController.shownDialog?.isVisible() == true || PopupController.pendingDialog?.isVisible() == true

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

    /** A menu: [listView] under [title], with [hint] as the line above the list. */
    @JvmStatic
    fun showListDialog(context: Context, title: String, listView: View, hint: CharSequence?): AppDialog? =
        showDialog(context, title, hint, listView, AlertLevel.NONE)

    /** A dialog around [contentView], whose own buttons do the work and close it. */
    @JvmStatic
    fun createCustomDialog(context: Context, title: String, contentView: View): AppDialog? =
        showContentDialog(context, title, contentView)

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

    /** Shows [emptyView] while [list] has no rows, and the list once it has some. */
    @JvmStatic
    fun syncEmptyView(list: RecyclerView?, emptyView: View?) {
        if (list == null || emptyView == null) return
        setEmptyVisible(list, emptyView, (list.adapter?.itemCount ?: 0) == 0)
    }

    // ---- app icons, shared with AppUtils' cache ----

    /** The "package/class" key an app icon is cached and tagged under. */
    @JvmStatic
    fun appKey(info: ResolveInfo): String = "${info.activityInfo.packageName}/${info.activityInfo.name}"

    @JvmStatic
    fun componentKey(info: ResolveInfo): String = appKey(info)

    /** The icon of [info] once it was loaded; null means it still has to be loaded. */
    @JvmStatic
    fun cachedIcon(context: Context, info: ResolveInfo): Drawable? = AppUtils.getCachedIcon(context, info)

    @JvmStatic
    fun loadCachedIcon(context: Context, info: ResolveInfo): Drawable? = AppUtils.getCachedIcon(context, info)

    /** Loads the icon of [info] into the cache ahead of the first bind. */
    @JvmStatic
    fun cacheIcon(context: Context, info: ResolveInfo) = AppUtils.prewarmIcon(context, info)

    @JvmStatic
    fun preloadAppIcon(context: Context, info: ResolveInfo) = AppUtils.prewarmIcon(context, info)

    @JvmStatic
    fun iconPixelSize(context: Context, sizeDp: Int): Int = AppUtils.iconSizePx(context, sizeDp)

    @JvmStatic
    fun formatSize(bytes: Long): String = AppUtils.formatSize(bytes)

    // ---- dialog shells ----

    /** Themes a dialog's inflated content like the settings panels. */
    @JvmStatic
    fun applyTheme(context: Context, view: View) = SettingsTheme.applyPanelTheme(context, view)

    @JvmStatic
    fun dialogWidth(activity: HostActivity): Int = AppUtils.defaultWidth(activity)

    /** The height a dialog may take below [topMargin] on the screen of [context]. */
    @JvmStatic
    fun usableHeight(context: Context, topMargin: Int): Int {
        val host = context as? HostActivity ?: LauncherHelper.mainActivityRef?.get()
        return if (host != null) AppUtils.availableHeight(host, topMargin)
        else context.resources.displayMetrics.heightPixels - topMargin
    }

    /** A dialog whose window is gone (activity closing, display removed) fails to show harmlessly. */
    @JvmStatic
    fun isIgnorableShowError(e: RuntimeException): Boolean =
        e is WindowManager.BadTokenException || e is WindowManager.InvalidDisplayException

    /**
     * The pay QR image of [qrCode], at most [sizePx] square: a data URI is decoded, an http(s)
     * address is downloaded. Null when there is no image to show. Runs off the main thread.
     */
    @JvmStatic
    fun loadCover(sizePx: Int, qrCode: String): Bitmap? {
        val bytes = runCatching {
            when {
                qrCode.startsWith("data:image", ignoreCase = true) && qrCode.contains("base64,") ->
                    android.util.Base64.decode(qrCode.substringAfter("base64,"), android.util.Base64.DEFAULT)
                qrCode.startsWith("http://", ignoreCase = true) || qrCode.startsWith("https://", ignoreCase = true) -> {
                    val connection = java.net.URL(qrCode).openConnection()
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    connection.getInputStream().use { it.readBytes() }
                }
                else -> null
            }
        }.getOrNull() ?: return null
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        if (sizePx <= 0 || (bitmap.width <= sizePx && bitmap.height <= sizePx)) return bitmap
        return Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true)
    }

    /** Keeps a settings panel within the screen width. */
    @JvmStatic
    fun scalePanel(context: Context, panel: View) {
        val params = panel.layoutParams ?: return
        val screenWidth = context.resources.displayMetrics.widthPixels
        if (params.width > screenWidth) {
            params.width = screenWidth
            panel.layoutParams = params
        }
    }

    /**
     * Shows [content] over [overlayRoot] of [activity], themed like the settings panels; [onClosed]
     * runs once the content has left the window. The first show ([animate]) fades in.
     */
    @JvmStatic
    fun showPanel(
        content: View,
        activity: HostActivity,
        overlayRoot: android.view.ViewGroup?,
        textColor: Int,
        onClosed: () -> Unit,
        style: Int,
        animate: Boolean
    ) {
        val root = overlayRoot ?: return
        (content.parent as? android.view.ViewGroup)?.removeView(content)
        SettingsTheme.applyPanelTheme(activity, content)
        (content as? android.widget.TextView)?.setTextColor(textColor)
        content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                onClosed()
            }
        })
        root.addView(content, android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
        if (animate) {
            content.alpha = 0f
            content.animate().alpha(1f).setDuration(200L).start()
        }
    }

    /** The folder received files go to when none is set. */
    @JvmStatic
    fun defaultDir(): File = getReceiveBaseDir()

    /** Deletes received [file]; true when it is gone. */
    @JvmStatic
    fun deleteReceivedFile(context: Context, file: File): Boolean =
        runCatching { !file.exists() || file.delete() }.getOrDefault(false)

    /** Releases the media player and its surface held in [player] and [surface]. */
    @JvmStatic
    fun releasePlayer(
        player: kotlin.jvm.internal.Ref.ObjectRef<android.media.MediaPlayer?>,
        surface: kotlin.jvm.internal.Ref.ObjectRef<android.view.Surface?>
    ) {
        player.element?.let { runCatching { it.reset() }; runCatching { it.release() } }
        player.element = null
        surface.element?.let { runCatching { it.release() } }
        surface.element = null
    }

    // ---- the app list grid ----

    /** The last app list loaded, however old; null before the first load. */
    @JvmStatic
    val cachedApps: AppListSnapshot? get() = AppUtils.cachedSnapshot

    /** Inflates the app list's grid page (the grid and its close button). */
    @JvmStatic
    fun inflateGrid(context: Context, parent: android.view.ViewGroup?, attach: Boolean): View =
        android.view.LayoutInflater.from(context).inflate(R.layout.app_list_grid, parent, attach)

    /** Inflates the nav list page. */
    @JvmStatic
    fun inflateLayout(context: Context, parent: android.view.ViewGroup?, attach: Boolean): View =
        android.view.LayoutInflater.from(context).inflate(R.layout.dialog_nav_list, parent, attach)

    /** Lays the grid of [view] out in as many columns as the screen takes; [onReady] gets it. */
    @JvmStatic
    fun setupGrid(view: View, context: Context, onReady: (RecyclerView) -> Any?) {
        val grid = view.findViewById<RecyclerView>(R.id.filter_grid_recycler) ?: return
        grid.layoutManager = androidx.recyclerview.widget.GridLayoutManager(context, StatusItemBinder.getColumnCount(context))
        grid.setHasFixedSize(true)
        applyTheme(context, view)
        onReady(grid)
    }

    /** The grid of [view] lets go of its adapter, so rows and icons are freed. */
    @JvmStatic
    fun releaseGrid(context: Context, view: View) {
        val grid = view.findViewById<RecyclerView>(R.id.filter_grid_recycler) ?: return
        grid.stopScroll()
        grid.adapter = null
    }

    /** The close button of the page [view] runs [action]. */
    @JvmStatic
    fun bindAction(view: View, context: Context, action: () -> Any?) {
        view.findViewById<View>(R.id.list_dialog_close)?.setOnClickListener { action() }
    }
}
