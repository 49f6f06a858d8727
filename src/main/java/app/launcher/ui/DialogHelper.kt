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

    // The shared storage root (/storage/emulated/0 on the head unit) as the system reports it.
    @JvmStatic
    fun getWallpaperBaseDir(): File = File(Environment.getExternalStorageDirectory(), "QGZM/Wallpapers")

    @JvmStatic
    fun getReceiveBaseDir(): File = File(Environment.getExternalStorageDirectory(), "QGZM/Received")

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

    /** An AppCompat dialog gets the launcher's rounded card shell and dialog width. */
    @JvmStatic
    fun applyStandardShell(dialog: androidx.appcompat.app.AlertDialog, activity: android.app.Activity) {
        val window = dialog.window ?: return
        window.setBackgroundDrawable(android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = dpToPx(activity, 16).toFloat()
            setColor(LauncherHelper.cardBackgroundColor(activity))
        })
        val width = minOf(dpToPx(activity, 560), (activity.resources.displayMetrics.widthPixels * 0.9f).toInt())
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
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

    /**
     * The file a wallpaper pick plays: a video gets its down-scaled copy when one is ready (a copy
     * is queued otherwise and the source plays meanwhile); an image stays as it is.
     */
    @JvmStatic
    fun prepareFile(activity: com.fenvevia.qiangu.launcher.MainActivity, file: File): File =
        if (MediaFileUtils.isVideoFile(file)) activity.wallpaperController.prepareOptimizedVideo(file, file.absolutePath) else file

    /**
     * Lists [apps] (ResolveInfo or AppEntry) with their icons and labels in a dialog titled
     * [title]. A tap closes it, runs [onSelected] and hands the app's ActivityInfo to [onPick].
     */
    @JvmStatic
    fun showAppPicker(context: Context, title: String, apps: List<*>, onSelected: (() -> Any?)?, onPick: (Any?) -> Any?): AppDialog? {
        val pm = context.packageManager
        val list = android.widget.LinearLayout(context)
        list.orientation = android.widget.LinearLayout.VERTICAL
        val dialogRef = kotlin.jvm.internal.Ref.ObjectRef<AppDialog?>()
        val pad = dpToPx(context, 12)
        val iconSize = dpToPx(context, 40)
        for (app in apps) {
            val info = when (app) {
                is ResolveInfo -> app
                is AppEntry -> app.info
                else -> null
            } ?: continue
            val row = android.widget.LinearLayout(context)
            row.orientation = android.widget.LinearLayout.HORIZONTAL
            row.gravity = android.view.Gravity.CENTER_VERTICAL
            row.setPadding(pad, pad, pad, pad)
            val icon = android.widget.ImageView(context)
            icon.setImageDrawable(AppUtils.getCachedIcon(context, info) ?: runCatching { info.loadIcon(pm) }.getOrNull())
            row.addView(icon, android.widget.LinearLayout.LayoutParams(iconSize, iconSize))
            val label = android.widget.TextView(context)
            label.text = (app as? AppEntry)?.label ?: info.loadLabel(pm)
            label.setPadding(pad, 0, 0, 0)
            row.addView(label)
            row.setOnClickListener {
                dialogRef.element?.dismiss()
                onSelected?.invoke()
                onPick(info.activityInfo)
            }
            list.addView(row)
        }
        val scroll = android.widget.ScrollView(context)
        scroll.addView(list)
        dialogRef.element = showContentDialog(context, title, scroll)
        return dialogRef.element
    }

    /** The widths (dp) offered as presets in the spacer width dialog. */
    @JvmField val presetWidths = intArrayOf(4, 8, 16, 32, 64)

    /**
     * The spacer width dialog shows [state]'s width; minus and plus are usable only while the width
     * can still go down to 4 dp or up to 64 dp.
     */
    @JvmStatic
    fun bindSpaceWidthDialog(
        state: kotlin.jvm.internal.Ref.IntRef,
        valueText: android.widget.TextView,
        host: Context,
        minusButton: android.widget.ImageButton,
        plusButton: android.widget.ImageButton,
    ) {
        val width = state.element.coerceIn(4, 64)
        valueText.text = host.getString(com.fenvevia.qiangu.launcher.R.string.clock_week_format, width)
        minusButton.isEnabled = width > 4
        minusButton.alpha = if (minusButton.isEnabled) 1f else 0.35f
        plusButton.isEnabled = width < 64
        plusButton.alpha = if (plusButton.isEnabled) 1f else 0.35f
    }

    // ---- storage roots and folder listings (file browsers, local music) ----

    private val audioExtensions = setOf("mp3", "flac", "m4a", "aac", "wav", "ogg", "opus", "ape", "wma", "dsf", "dff", "alac", "amr")

    /**
     * The storages that can be browsed: internal storage first, then each mounted removable
     * volume (badge SD or USB by its path), each only when it can be read.
     */
    @JvmStatic
    fun getStorageRoots(context: Context): List<StorageRoot> {
        val roots = ArrayList<StorageRoot>()
        val internal = Environment.getExternalStorageDirectory()
        if (internal.canRead()) roots.add(StorageRoot(context.getString(com.fenvevia.qiangu.launcher.R.string.ae), internal, false, BadgeType.NONE))
        for (dir in AppUtils.mediaRoots()) {
            if (dir.absolutePath == internal.absolutePath || !dir.canRead()) continue
            val badge = if (dir.absolutePath.contains("usb", ignoreCase = true) || dir.absolutePath.startsWith("/mnt/media_rw")) BadgeType.USB else BadgeType.SD
            roots.add(StorageRoot(badge.label ?: dir.name, dir, true, badge))
        }
        return roots
    }

    @JvmStatic
    fun listStorageRoots(context: Context): List<StorageRoot> = getStorageRoots(context)

    /** The badge of the storage [folder] lies on, by its longest matching root. */
    @JvmStatic
    fun badgeFor(folder: String, roots: List<StorageRoot>): BadgeType =
        roots.filter { folder == it.dir.absolutePath || folder.startsWith(it.dir.absolutePath + "/") }
            .maxByOrNull { it.dir.absolutePath.length }?.badge ?: BadgeType.NONE

    /** The folders and audio files of [dir], folders first, each group by name; hidden ones are left out. */
    @JvmStatic
    fun listFolder(context: Context, dir: File): List<app.launcher.task.BrowseEntry> {
        val files = dir.listFiles() ?: return emptyList()
        return files.filter { !it.name.startsWith(".") && (it.isDirectory || it.extension.lowercase() in audioExtensions) }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            .map { app.launcher.task.BrowseEntry(it, !it.isDirectory) }
    }

    /** The list area shows its loading text instead of rows. */
    @JvmStatic
    fun showLoading(list: View, emptyView: android.widget.TextView) = setEmptyVisible(list, emptyView, true)

    /** The list area shows its error text instead of rows. */
    @JvmStatic
    fun showError(list: View, emptyView: android.widget.TextView) {
        setEmptyVisible(list, emptyView, true)
        emptyView.setTextColor(android.graphics.Color.RED)
    }

    /** A row's look follows what it stands for: folders and audio are opened, check rows select. */
    @JvmStatic
    fun applyRowRole(row: View, role: RowRole) {
        row.tag = role
        row.isActivated = role == RowRole.CHECK
    }

    /** The storage badge of a row: SD or USB, hidden for internal storage. */
    @JvmStatic
    fun bindBadge(badgeView: android.widget.TextView, badge: BadgeType) {
        badgeView.text = badge.label ?: ""
        badgeView.visibility = if (badge.label == null) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun setFolderIcon(icon: android.widget.ImageView) {
        icon.visibility = View.VISIBLE
        icon.setImageResource(android.R.drawable.ic_menu_agenda)
    }

    /** The second line of a folder row: a storage root or a plain folder. */
    @JvmStatic
    fun folderDetail(context: Context, isRoot: Boolean): String =
        context.getString(if (isRoot) com.fenvevia.qiangu.launcher.R.string.ae else com.fenvevia.qiangu.launcher.R.string.s)

    // ---- nav-bar app shortcut slots ----

    /** Slot [index] of the nav bar holds an app. */
    @JvmStatic
    fun isNavItemEnabled(context: Context, index: Int): Boolean =
        !app.launcher.nav.NavShortcuts.getShortcutPackage(context, index).isNullOrBlank()

    /** The slot views under [view] show the slots' current apps. */
    @JvmStatic
    fun highlightNavItem(view: View, host: com.fenvevia.qiangu.launcher.MainActivity) =
        AppUtils.refreshShortcutViews(view, host)

    /**
     * Picks an app for slot [index]; the choice goes through NavBarAppSelectionHandler, which
     * checks duplicates and (unless [replace]) the accessibility service before storing it.
     */
    @JvmStatic
    fun toggleNavItem(index: Int, view: View, host: com.fenvevia.qiangu.launcher.MainActivity, replace: Boolean) {
        val handler = NavBarAppSelectionHandler(index, view, host, replace)
        AppUtils.showAppPicker(host, host.getString(com.fenvevia.qiangu.launcher.R.string.toast_select_boot_app_first)) { info ->
            (info as? android.content.pm.ActivityInfo)?.let { handler(it) }
        }
    }

    // ---- wallpaper library ----

    /** The posted step of the wallpaper upload panel and its generation; a new generation drops older steps. */
    @JvmField var pendingTask: Runnable? = null
    @JvmField var taskGeneration = 0

    /**
     * Copies [file] into the wallpaper folder (under its own name) when it lies elsewhere, so it
     * can be resolved there. True when a copy now stands in the folder.
     */
    @JvmStatic
    fun importToLibrary(context: Context, file: File): Boolean {
        if (!file.isFile) return false
        val dir = resolveSubfolder(context, getWallpaperBaseDir()) ?: return false
        val target = File(dir, file.name)
        if (target.absolutePath == file.absolutePath) return true
        return runCatching {
            file.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            true
        }.getOrDefault(false)
    }

    /** Deletes a wallpaper file; only files inside the wallpaper folder are removed. */
    @JvmStatic
    fun deleteWallpaperFile(context: Context, file: File): Boolean {
        val base = getWallpaperBaseDir().absolutePath
        val path = file.absolutePath
        if (!path.startsWith("$base/")) return false
        return runCatching { !file.exists() || file.delete() }.getOrDefault(false)
    }

    /** A picked file as a local file that can be read: as given, or its copy in the wallpaper folder. */
    @JvmStatic
    fun resolveLocalFile(context: Context, file: File): File? =
        file.takeIf { it.isFile && it.canRead() } ?: resolveWallpaperFile(context, File(getWallpaperBaseDir(), file.name))

    // ---- small hub, drawer and upload helpers ----

    /** While set, a tap on the apps button does not open the app list (a dialog is in the way). */
    @JvmField @Volatile var dialogBlocked = false

    /** Bumped by each uploaded-name notice; an older notice's hide step does nothing. */
    @JvmField var toastToken = 0

    /** The open hub shows the new ADB state. */
    @JvmStatic
    fun refresh(activity: com.fenvevia.qiangu.launcher.MainActivity) {
        val panel = activity.deskPanel
        panel.rootView?.let { panel.refreshAdbStatus(it) }
    }

    /** A hub or picker view takes the settings theme and the custom font. */
    @JvmStatic
    fun styleView(context: Context, view: View) {
        SettingsTheme.applyPanelTheme(context, view)
        app.fileimport.CustomFontManager.applyFontOnMainThread(view)
    }

    /** The overlay panel runs [refresh] again once it has been laid out with the new prefs. */
    @JvmStatic
    fun refreshPanel(overlay: View, context: Context, refresh: () -> Unit) {
        overlay.post { if (overlay.isAttachedToWindow) refresh() }
    }

    /** The height a dialog's scrolling content may take below [topMargin]. */
    @JvmStatic
    fun maxContentHeight(context: Context, topMargin: Int): Int = usableHeight(context, topMargin)

    /** The tile shown behind an app icon until the icon has loaded. */
    @JvmStatic
    fun placeholderIcon(context: Context): Drawable = AppUtils.iconBackground(context)

    /** The nav-hide app list needs the launcher's accessibility service; without it a toast says so. */
    @JvmStatic
    fun canShowNavHide(activity: android.app.Activity): Boolean {
        if (com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService.instance != null) return true
        ToastHelper.showResource(activity, false, com.fenvevia.qiangu.launcher.R.string.settings_nav_shortcut_accessibility_required_toast)
        return false
    }

    /** The user navigation screen opens only from a live activity and while no dialog blocks it. */
    @JvmStatic
    fun canOpenNavigation(activity: android.app.Activity): Boolean =
        !activity.isFinishing && !activity.isDestroyed && !dialogBlocked

    /** A picker's list replaces its loading state, fading in. */
    @JvmStatic
    fun showContent(activity: android.app.Activity, content: Any) {
        val contentView = content as? View ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        if (contentView.visibility == View.VISIBLE && contentView.alpha == 1f) return
        contentView.alpha = 0f
        contentView.visibility = View.VISIBLE
        contentView.animate().alpha(1f).setDuration(150L).start()
    }

    /**
     * A received file is copied into the cache's share folder, where the FileProvider can hand it
     * to other apps. Null when it cannot be copied.
     */
    @JvmStatic
    fun fetchScreenshot(activity: com.fenvevia.qiangu.launcher.MainActivity, file: File): File? {
        if (!file.isFile) return null
        val dir = File(activity.cacheDir, "share").apply { mkdirs() }
        val target = File(dir, file.name)
        return runCatching {
            file.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            target
        }.getOrNull()
    }

    /** The storage permission was granted: the wallpaper folder is made ready. */
    @JvmStatic
    fun onPermissionGranted(context: Context) {
        prepareWallpaperDir(context)
    }

    /** The custom nav bar can be switched on only once the OEM nav bar is off; a toast says so otherwise. */
    @JvmStatic
    fun canUseCustomNavBar(context: Context): Boolean {
        if (app.boot.LauncherSystemBars.isOemNavBarDisabled(context)) return true
        ToastHelper.showResource(context, false, com.fenvevia.qiangu.launcher.R.string.setting_nav_bar_requires_disable)
        return false
    }

    /** The name of a wallpaper uploaded from a phone shows for 3 s (or as a toast without a text view). */
    @JvmStatic
    fun showUploadedName(context: Context, textView: android.widget.TextView?, fileName: String) {
        if (textView == null) {
            ToastHelper.show(context, fileName, false)
            return
        }
        val token = ++toastToken
        textView.text = fileName
        textView.visibility = View.VISIBLE
        textView.postDelayed({ if (token == toastToken) textView.visibility = View.GONE }, 3000L)
    }

    // ---- LAN file receive folder ----

    /** Receiving cannot start: the app has no access to shared storage. */
    @JvmStatic
    fun isReceiveUnavailable(context: Context): Boolean = !hasFileAccess(context) && !canAccessStorage(context)

    /** The receive folder neither exists nor can be made. */
    @JvmStatic
    fun isReceiveDirUnavailable(context: Context): Boolean = resolveSubfolder(context, getReceiveBaseDir()) == null

    /** The receive folder at [path], made when missing; the plain path when it cannot be. */
    @JvmStatic
    fun resolveReceiveDir(context: Context, path: String): File = resolveSubfolder(context, File(path)) ?: File(path)

    /** A folder as the user reads it, relative to the shared storage root. */
    @JvmStatic
    fun describeDir(context: Context, dir: File): String = displayPath(context, dir.absolutePath)

    /** Before the receiver starts, its folder is made. */
    @JvmStatic
    fun prepareReceive(context: Context) {
        resolveSubfolder(context, getReceiveBaseDir())
    }

    /** After the receiver stopped, no start waits for a permission any more. */
    @JvmStatic
    fun clearReceiveState(activity: com.fenvevia.qiangu.launcher.MainActivity) {
        activity.fileReceivePending = false
    }

    // ---- app drawer (overlay and screen) ----

    /** The app grid view of the app-list screen. */
    @JvmStatic
    fun inflateDialog(context: Context, parent: android.view.ViewGroup?, attach: Boolean): View =
        inflateGrid(context, parent, attach)

    /** The app grid of [view] gets its layout manager; [onReady] then sets it up. */
    @JvmStatic
    fun bind(view: View, context: Context, onReady: (RecyclerView) -> Any?) = setupGrid(view, context, onReady)

    /**
     * Loads the launchable apps for the app drawer. [onStart] runs now, and a cached list from
     * [cached] is shown at once through [deliver]; [load] then reads the apps on [executor]. Back
     * on the main thread [onFinish] runs, and the list (entries passing [entryFilter], ordered by
     * [entrySorter]) goes to [deliver] followed by [afterLoad], or [onFailure] runs when nothing
     * could be read. [generation] tags the request in the log.
     */
    @JvmStatic
    fun loadApps(
        generation: Int,
        onStart: () -> Any?,
        onFinish: () -> Any?,
        entryFilter: (Any?) -> Any?,
        executor: java.util.concurrent.Executor,
        load: () -> Any?,
        entrySorter: (Any?) -> Any?,
        cached: () -> Any?,
        afterLoad: () -> Any?,
        deliver: (Any?) -> Any?,
        onFailure: () -> Any?,
    ) {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        fun toTarget(loaded: Any?): AcTarget? {
            val infos = when (loaded) {
                is AcTarget -> return loaded
                is AppListSnapshot -> loaded.entries.mapNotNull { (it as? AppEntry)?.info }
                is List<*> -> loaded.mapNotNull { (it as? ResolveInfo) ?: (it as? AppEntry)?.info }
                else -> return null
            }
            val kept = infos.filter { entryFilter(it) != false }
            @Suppress("UNCHECKED_CAST")
            val sorted = (entrySorter(kept) as? List<ResolveInfo>) ?: kept
            return AcTarget(sorted)
        }
        onStart()
        runCatching { toTarget(cached()) }.getOrNull()?.let { deliver(it) }
        val task = Runnable {
            val loaded = runCatching { load() }.getOrNull()
            main.post {
                onFinish()
                val target = toTarget(loaded)
                if (target == null) {
                    android.util.Log.w("AppDrawer", "app list load $generation gave nothing")
                    onFailure()
                } else {
                    deliver(target)
                    afterLoad()
                }
            }
        }
        runCatching { executor.execute(task) }.onFailure {
            onFinish()
            onFailure()
        }
    }

    /**
     * Shows [list] (ResolveInfo or AppEntry rows) in the app grid of [view]. The grid's adapter
     * [existing] is refilled when it is still the grid's adapter; otherwise a new one is made.
     * Labels take white or black by [backgroundColor]; icons load on [iconExecutor] while
     * [iconsEnabled] says so.
     */
    @JvmStatic
    fun bindGrid(
        context: Context,
        host: AppListHost,
        view: View,
        list: List<*>,
        iconExecutor: java.util.concurrent.ExecutorService,
        repository: AppRepository,
        backgroundColor: Int,
        iconsEnabled: () -> Boolean,
        existing: AppListAdapter2?,
    ): AppListAdapter2? {
        val grid = view.findViewById<RecyclerView>(R.id.filter_grid_recycler) ?: return existing
        val rows: List<Any> = list.mapNotNull { row ->
            when (row) {
                is ResolveInfo -> AppEntry(row, AppListHelper.getLabel(context, row))
                null -> null
                else -> row
            }
        }
        val textColor = if (androidx.core.graphics.ColorUtils.calculateLuminance(backgroundColor) < 0.5) {
            android.graphics.Color.WHITE
        } else {
            android.graphics.Color.BLACK
        }
        if (existing != null && grid.adapter === existing) {
            existing.updateRows(rows, textColor)
            return existing
        }
        val adapter = AppListAdapter2(iconExecutor, context, host, repository, rows, 56, textColor, iconsEnabled)
        grid.adapter = adapter
        return adapter
    }

    /** Before the wallpaper dialog opens, the wallpaper folder is made ready. */
    @JvmStatic
    fun prepare(context: Context) = prepareWallpaperDir(context)
}
