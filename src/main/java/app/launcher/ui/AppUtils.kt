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
import app.savedstate.HostActivity
import java.util.Locale

/**
 * Sizes, icons and click wiring shared by the desktop, the app drawer and the dialogs.
 */
object AppUtils {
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

    /** Every file under [root], at any depth. */
    @JvmStatic
    fun listFiles(context: Context, root: java.io.File): List<java.io.File> =
        runCatching { root.walkTopDown().filter { it.isFile }.toList() }.getOrDefault(emptyList())

    /** The close button of the page [view] runs [action]. */
    @JvmStatic
    fun bindAction(view: android.view.View, context: Context, action: () -> Any?) =
        DialogHelper.bindAction(view, context, action)
}
