package app.launcher.ui

import android.content.Context
import android.content.DialogInterface
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.SystemClock
import android.util.LruCache
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.boot.LauncherHelper
import app.savedstate.HostActivity
import java.util.Locale

/**
 * Sizes, icons and click wiring shared by the desktop, the app drawer and the dialogs.
 */
open class AppUtils {
    /**
     * The class itself is the base of the extras actions ([OpenExtrasDetail], [DoorAlertSource],
     * [AlarmSound]); the shared helpers live in the companion.
     */
    companion object {
        /** The last app-list snapshot and when it was taken; [AppListHelper] keeps it for 45 s. */
        @Volatile @JvmField var cachedSnapshot: AppListSnapshot? = null
        @Volatile @JvmField var cachedSnapshotAt = 0L

        /** App icons by "package/class", so a rebind of the list draws without a new lookup. */
        @JvmField var iconCache: LruCache<String, Drawable>? = LruCache(256)

        /** Taps closer together than this count as one. */
        private const val CLICK_GAP_MS = 400L
        private var lastClickAt = 0L

        @JvmStatic
        fun dpToPx(context: Context, dp: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

        @JvmStatic
        fun dp(context: Context, dp: Int): Int = dpToPx(context, dp)

        /** The width of a prompt dialog: 560 dp, but never more than 90% of the screen. */
        @JvmStatic
        fun defaultWidth(activity: HostActivity): Int {
            val screen = activity.resources.displayMetrics.widthPixels
            return minOf(dpToPx(activity, 560), (screen * 0.9f).toInt())
        }

        /** A dialog starts 12 dp below the status bar. */
        @JvmStatic
        fun dialogTopMargin(activity: HostActivity): Int {
            val decor = activity.window?.decorView
            val insets = decor?.let { ViewCompat.getRootWindowInsets(it) }
            val statusBar = insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
            return statusBar + dpToPx(activity, 12)
        }

        /**
         * The height a dialog may take below [topMargin]: the window's height less the navigation bar,
         * the keyboard and a 12 dp bottom gap.
         */
        @JvmStatic
        fun availableHeight(activity: HostActivity, topMargin: Int): Int {
            val decor = activity.window?.decorView
            val insets = decor?.let { ViewCompat.getRootWindowInsets(it) }
            val bottom = insets?.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime())?.bottom ?: 0
            val height = decor?.height?.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
            return height - topMargin - bottom - dpToPx(activity, 12)
        }

        /** A list height inside a dialog: [maxDp] at most, [fraction] of the screen, [minDp] at least. */
        @JvmStatic
        fun dialogHeight(context: Context, maxDp: Int, fraction: Float, minDp: Int): Int {
            val screen = context.resources.displayMetrics.heightPixels
            return minOf(dpToPx(context, maxDp), (screen * fraction).toInt()).coerceAtLeast(dpToPx(context, minDp))
        }

        /** Launcher icon size in px for a size in dp. */
        @JvmStatic
        fun iconSizePx(context: Context, sizeDp: Int): Int = dpToPx(context, sizeDp)

        /** A byte count as B, KB, MB or GB with one decimal above bytes. */
        @JvmStatic
        fun formatSize(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val units = arrayOf("KB", "MB", "GB", "TB")
            var value = bytes / 1024.0
            var unit = 0
            while (value >= 1024 && unit < units.size - 1) {
                value /= 1024.0
                unit++
            }
            return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
        }

        /** The icon of a launchable activity, cached by "package/class". */
        @JvmStatic
        fun appIcon(context: Context, info: ResolveInfo): Drawable? {
            val key = "${info.activityInfo.packageName}/${info.activityInfo.name}"
            iconCache?.get(key)?.let { return it }
            val icon = try {
                info.loadIcon(context.packageManager)
            } catch (e: Exception) {
                null
            } ?: return null
            iconCache?.put(key, icon)
            return icon
        }

        @JvmStatic
        fun loadIcon(context: Context, info: ResolveInfo): Drawable? = appIcon(context, info)

        @JvmStatic
        fun loadAppIcon(context: Context, info: ResolveInfo): Drawable? = appIcon(context, info)

        @JvmStatic
        fun loadResolveInfo(context: Context, info: ResolveInfo): Drawable? = appIcon(context, info)

        /** Loads the icon into the cache ahead of the first bind. */
        @JvmStatic
        fun prewarmIcon(context: Context, info: ResolveInfo) {
            appIcon(context, info)
        }

        /** The cached icon of [info], null until it was loaded once. */
        @JvmStatic
        fun getCachedIcon(context: Context, info: ResolveInfo): Drawable? =
            iconCache?.get("${info.activityInfo.packageName}/${info.activityInfo.name}")

        /** Shows the storage badge of a row, or hides the badge view for internal storage. */
        @JvmStatic
        fun setBadge(view: TextView, badge: BadgeType) {
            view.text = badge.label
            view.visibility = if (badge.label == null) View.GONE else View.VISIBLE
        }

        /** Removes a font file the launcher placed in the shared fonts folder. */
        @JvmStatic
        fun removeFontFile(context: Context, file: java.io.File) {
            if (file.isFile && !file.delete()) {
                android.util.Log.w("CustomFont", "cannot delete ${file.path}")
            }
        }

        @JvmStatic
        fun setIcon(view: ImageView, resId: Int) {
            view.setImageResource(resId)
        }

        /**
         * A tap runs [onClick] and a long press runs [onLongClick]; both are posted on [handler] so
         * the press feedback shows first, and taps in quick succession run once.
         */
        @JvmStatic
        fun bindClickActions(view: View, handler: Handler, onLongClick: () -> Unit, onClick: () -> Unit) {
            view.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                if (now - lastClickAt >= CLICK_GAP_MS) {
                    lastClickAt = now
                    handler.post { onClick() }
                }
            }
            view.setOnLongClickListener {
                handler.post { onLongClick() }
                true
            }
        }

        // ---- prompt dialogs, shown through DialogHelper ----

        @JvmStatic
        fun showAlert(
            context: Context,
            title: String,
            message: CharSequence?,
            icon: AlertLevel = AlertLevel.INFO,
            okText: String? = null
        ): AppDialog? = DialogHelper.showDialog(context, title, message, null, icon, okText)

        @JvmStatic
        fun showMessage(context: Context, title: String, message: CharSequence?): AppDialog? =
            DialogHelper.showMessage(context, title, message)

        @JvmStatic
        fun showConfirmDialog(
            context: Context,
            title: String,
            message: CharSequence?,
            contentView: View? = null,
            level: AlertLevel = AlertLevel.WARNING,
            positiveText: String? = null,
            positiveListener: DialogInterface.OnClickListener? = null,
            negativeText: String? = null,
            negativeListener: DialogInterface.OnClickListener? = null
        ): AppDialog? = DialogHelper.showDialog(
            context, title, message, contentView, level, positiveText, positiveListener, negativeText, negativeListener
        )

        /** A list or other content under a title, with an optional line of text above it. */
        @JvmStatic
        fun showContentDialog(context: Context, title: String, contentView: View, subtitle: CharSequence? = null): AppDialog? =
            DialogHelper.showDialog(context, title, subtitle, contentView, AlertLevel.NONE)

        /** The resources of [context]. */
        @JvmStatic
        fun resources(context: Context): android.content.res.Resources = context.resources

        /** The files of the wallpaper folder (QGZM/Wallpapers, where upload and import put them) on [root]. */
        @JvmStatic
        fun listFiles(context: Context, root: java.io.File): List<java.io.File> =
            java.io.File(root, "QGZM/Wallpapers").listFiles()?.filter { it.isFile }.orEmpty()

        /** The close button of the page [view] runs [action]. */
        @JvmStatic
        fun bindAction(view: android.view.View, context: Context, action: () -> Any?) =
            DialogHelper.bindAction(view, context, action)

        /** The rounded tile behind an app icon, in the card colour of the current theme. */
        @JvmStatic
        fun iconBackground(context: Context): Drawable =
            android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dpToPx(context, 12).toFloat()
                setColor(LauncherHelper.cardBackgroundColor(context))
            }

        /** The context the app list warm-up reads with, set by [isSupported]. */
        @Volatile private var warmContext: Context? = null

        /** The launcher apps and their icons are loaded already (within the 45 s cache). */
        @JvmStatic
        fun isWarm(): Boolean {
            val at = cachedSnapshotAt
            return cachedSnapshot != null && at > 0L && SystemClock.elapsedRealtime() - at < 45_000L
        }

        /** A warm-up can run for [context]: it has a package manager to list apps with. */
        @JvmStatic
        fun isSupported(context: Context): Boolean {
            val app = context.applicationContext ?: context
            warmContext = app
            return app.packageManager != null
        }

        /** Lists the launcher apps and loads their icons into [iconCache]; true when done. */
        @JvmStatic
        fun warmUp(): Boolean {
            val context = warmContext ?: return false
            val snapshot = AppListHelper.loadEntries(context)
            for (entry in snapshot.entries) {
                val info = (entry as? AppEntry)?.info ?: continue
                prewarmIcon(context, info)
            }
            return true
        }

        /** The folders that local media is searched in: internal storage and mounted volumes. */
        @JvmStatic
        fun mediaRoots(): List<java.io.File> {
            val roots = ArrayList<java.io.File>()
            roots.add(android.os.Environment.getExternalStorageDirectory())
            java.io.File("/storage").listFiles()?.filter { it.isDirectory && it.name != "emulated" && it.name != "self" }
                ?.forEach { roots.add(it) }
            java.io.File("/mnt/media_rw").listFiles()?.filter { it.isDirectory }?.forEach { roots.add(it) }
            return roots
        }

        /** A failure message is shown as a warning. */
        @JvmStatic
        fun messageStyle(context: Context): AlertLevel = AlertLevel.WARNING

        /** Shows [message] in a prompt with the icon of [level]. */
        @JvmStatic
        fun showMessage(context: Context, message: String, level: AlertLevel): AppDialog? =
            DialogHelper.showAlert(context, message, null, level = level)

        /** Removes an overlay view added through the window manager; a view not attached is ignored. */
        @JvmStatic
        fun removeOverlayView(context: Context, view: View) {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
            runCatching { wm.removeViewImmediate(view) }
        }

        /**
         * Lists the launcher apps in a dialog titled [title]; a tap closes it and hands the app's
         * ActivityInfo to [onPick].
         */
        @JvmStatic
        fun showAppPicker(context: Context, title: String, onPick: (Any?) -> Any?): AppDialog? =
            DialogHelper.showAppPicker(context, title, AppListHelper.loadEntries(context).entries, null, onPick)

        /** The local ADB connection was just authorised by hand: the launcher remembers it. */
        @JvmStatic
        fun afterAdbConnected(context: Context) {
            context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("local_adb_authorized", true).apply()
        }

        /** The spacer width controls show [widthDp] (see [DialogHelper.bindSpaceWidthDialog]). */
        @JvmStatic
        fun updateWidthControls(widthDp: kotlin.jvm.internal.Ref.IntRef, valueText: TextView, activity: HostActivity, minus: android.widget.ImageButton, plus: android.widget.ImageButton) =
            DialogHelper.bindSpaceWidthDialog(widthDp, valueText, activity, minus, plus)

        @JvmStatic
        fun applyRowRole(row: View, role: RowRole) = DialogHelper.applyRowRole(row, role)

        @JvmStatic
        fun setRowRole(row: View, role: RowRole) = DialogHelper.applyRowRole(row, role)

        /** A file row without a preview shows the generic file icon. */
        @JvmStatic
        fun setDefaultIcon(icon: ImageView) {
            icon.visibility = View.VISIBLE
            icon.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        @JvmStatic
        fun hideIcon(icon: ImageView) {
            icon.setImageDrawable(null)
            icon.visibility = View.GONE
        }

        @JvmStatic
        fun folderLabel(context: Context, isRoot: Boolean): String = DialogHelper.folderDetail(context, isRoot)

        @JvmStatic
        fun folderSummary(context: Context, isRoot: Boolean): String = DialogHelper.folderDetail(context, isRoot)

        /**
         * The slot views of the nav-bar shortcut row around [anchor] (one child per slot, in slot
         * order) show each slot's app icon and label, or the add icon for an empty slot.
         */
        @JvmStatic
        fun refreshShortcutViews(anchor: View, context: Context) {
            val row = anchor as? android.view.ViewGroup ?: anchor.parent as? android.view.ViewGroup ?: return
            val pm = context.packageManager
            for (slot in 0 until minOf(4, row.childCount)) {
                val slotView = row.getChildAt(slot)
                val pkg = app.launcher.nav.NavShortcuts.getShortcutPackage(context, slot)
                val appInfo = pkg?.let { runCatching { pm.getApplicationInfo(it, 0) }.getOrNull() }
                val icon = slotView as? ImageView ?: (slotView as? android.view.ViewGroup)?.let { group ->
                    (0 until group.childCount).map { group.getChildAt(it) }.firstOrNull { it is ImageView } as ImageView?
                }
                val label = (slotView as? android.view.ViewGroup)?.let { group ->
                    (0 until group.childCount).map { group.getChildAt(it) }.firstOrNull { it is TextView } as TextView?
                }
                if (appInfo != null) {
                    icon?.setImageDrawable(pm.getApplicationIcon(appInfo))
                    label?.text = pm.getApplicationLabel(appInfo)
                } else {
                    icon?.setImageResource(android.R.drawable.ic_input_add)
                    label?.text = ""
                }
            }
        }

        /**
         * The next wallpaper is made ready ahead of a switch: an image is decoded into the
         * controller's bitmap cache, a video gets its down-scaled copy queued.
         */
        @JvmStatic
        fun preloadWallpaper(activity: com.fenvevia.qiangu.launcher.MainActivity, file: java.io.File) {
            val controller = activity.wallpaperController
            if (MediaFileUtils.isVideoFile(file)) {
                controller.prepareOptimizedVideo(file, file.absolutePath)
                return
            }
            if (controller.getCachedBitmap(file.absolutePath) != null) return
            controller.loadBitmapForPath(file.absolutePath)?.let { controller.cacheBitmap(it, file.absolutePath) }
        }

        /** The order number row shows [text], or hides without one. */
        @JvmStatic
        fun applyText(context: Context, view: TextView?, text: String?) {
            val target = view ?: return
            target.text = text.orEmpty()
            target.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        /** Apps may be uninstalled for this user (no device policy forbids it). */
        @JvmStatic
        fun canUninstall(context: Context): Boolean {
            val users = context.getSystemService(Context.USER_SERVICE) as? android.os.UserManager ?: return true
            return !users.hasUserRestriction(android.os.UserManager.DISALLOW_UNINSTALL_APPS)
        }

        /** The wallpaper folder is made ready before the wallpaper reloads. */
        @JvmStatic
        fun prepare(activity: com.fenvevia.qiangu.launcher.MainActivity) {
            DialogHelper.prepareWallpaperDir(activity)
        }

        /** Asks the local adbd for an authorisation from the desktop, with its banner. */
        @JvmStatic
        fun requestAdbAuthorization(anchor: HostActivity) {
            val activity = anchor as? com.fenvevia.qiangu.launcher.MainActivity
                ?: app.boot.LauncherHelper.mainActivity()
                ?: return
            LocalAdbAuthorizer.attemptAuthorization(activity.localAdbAuthorization, false, {}, 2)
        }

        /** A list dialog titled [title] around [contentView], closed by its [positiveText] button. */
        @JvmStatic
        fun showDialog(context: Context, title: String, contentView: View, positiveText: String): AppDialog? =
            DialogHelper.showDialog(context, title, null, contentView, AlertLevel.NONE, positiveText)

        /**
         * Hands [onWidth] the list's width once it differs from [knownWidth]: at once when the
         * list is laid out, otherwise after its first layout with a width.
         */
        @JvmStatic
        fun observeWidth(recycler: androidx.recyclerview.widget.RecyclerView, knownWidth: Int, onWidth: (Int) -> Unit) {
            val width = recycler.width
            if (width > 0) {
                if (width != knownWidth) onWidth(width)
                return
            }
            recycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    val laidOut = right - left
                    if (laidOut <= 0) return
                    v.removeOnLayoutChangeListener(this)
                    if (laidOut != knownWidth) onWidth(laidOut)
                }
            })
        }

        /** The QR code of [url] (the receive address) at most [sizePx] square; runs off the main thread. */
        @JvmStatic
        fun loadThumbnail(sizePx: Int, url: String): android.graphics.Bitmap? = app.fileimport.QrCodeBitmap.encode(url, sizePx)
    }
}
