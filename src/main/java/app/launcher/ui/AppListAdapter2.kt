/*
 * Backs a RecyclerView list of launcher tiles. App entries, blank cells and the OEM desktop tile
 * share one layout; the add tile has its own. Each app cell's icon comes from AppUtils.appIcon
 * when available. Otherwise a load task is submitted to iconExecutor, but only while
 * iconLoadingEnabled returns true. Stable IDs are derived from each row, so cells keep their
 * identity across updateRows calls. updateRows replaces the rows and the text colour, then rebinds
 * everything.
 */
package app.launcher.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.callback.ValueProvider
import app.launcher.ui.AppUtils
import app.boot.PermissionUtil
import app.launcher.task.SwitchTask
import app.localmusic.TaskRunnable
import app.launcher.task.ButtonClickListener2
import app.launcher.task.ActionClickListener
import androidx.recyclerview.widget.RecyclerView.Adapter as RecyclerAdapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder as RecyclerHolder
import java.util.concurrent.ExecutorService

class AppListAdapter2(
    iconExecutor: ExecutorService,
    uiContext: Context,
    listHost: AppListHost,
    appRepository: CacheCleaner,
    rows: List<Any>,
    private var iconSize: Int,
    private var textColor: Int,
    private val iconLoadingEnabled: () -> Boolean
) : RecyclerAdapter<RecyclerHolder>() {
    companion object {
        const val TYPE_APP = 0
        const val TYPE_ADD = 1
    }

    private val iconExecutor: ExecutorService = iconExecutor
    val uiContext: Context = uiContext
    val listHost: AppListHost = listHost
    private val appRepository: CacheCleaner = appRepository
    private var rows: List<Any> = rows

    /** The app-list overlay's shell; a tap on the OEM desktop tile closes it. */
    val state: overlay.OverlayShell get() = app.boot.AppListOverlay.overlayState

    /**
     * setHasStableIds may not change once observers are registered. Calling it in the constructor
     * runs it before the adapter can be attached.
     */
    init {
        if (hasObservers()) {
            throw IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.")
        }
        setHasStableIds(true)
    }

    fun updateRows(newRows: List<Any>, newTextColor: Int) {
        textColor = newTextColor
        // The same list instance still triggers a refresh, since its contents may have changed in
        // place. In both branches a full rebind also applies the new text colour to cells already
        // on screen.
        if (rows === newRows) {
            notifyDataSetChanged()
        } else {
            rows = newRows
            notifyDataSetChanged()
        }
    }

    /** Icons are still wanted: a late icon load for a closed list is dropped. */
    fun isActive(): Boolean = iconLoadingEnabled.invoke()

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemViewType(position: Int): Int {
        val o = rows[position]
        // Any row that is not one of the four known kinds throws InvalidLevelException. getItemId
        // handles unknown rows the same way.
        return if (o is AppEntry || o is BandLabelFunction || o == GearResult) {
            TYPE_APP
        } else if (o == AcCommands) {
            TYPE_ADD
        } else {
            throw InvalidLevelException()
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_ADD) {
            HubViewHolder(inflater.inflate(2131492983, parent, false))
        } else {
            ItemViewHolder(inflater.inflate(2131492982, parent, false))
        }
    }

    public override fun onBindViewHolder(holder: RecyclerHolder, position: Int) {
        val item = rows[position]
        val ctx = uiContext
        if (item is AppEntry) {
            val vh = holder as ItemViewHolder
            val entry = item
            val info = entry.info
            val px: Int = AppUtils.iconSizePx(ctx, iconSize)
            val icon = vh.icon
            val lp = icon.layoutParams
            lp.width = px
            lp.height = px
            icon.setLayoutParams(lp)
            icon.setBackground(AppUtils.iconBackground(ctx))
            val color = textColor
            val title = vh.title
            title.setTextColor(color)
            val pkg: String = info.activityInfo.packageName
            val cls: String = info.activityInfo.name
            // The key joins package and class, for example "com.example/com.example.Main". It is
            // set as the icon's tag and is also handed to the load task with the view.
            val key: String = "$pkg/$cls"
            title.setText(entry.label)
            icon.setTag(key)
            val drawable: Drawable? = AppUtils.appIcon(ctx, info)
            if (drawable != null) {
                icon.setImageDrawable(drawable)
            } else {
                // A recycled cell would otherwise keep the previous app's image until the new one
                // arrives.
                icon.setImageDrawable(null as Drawable?)
                val req = SwitchTask(this, 10, info)
                // While loading is disabled the icon is left blank and no task is submitted.
                if (iconLoadingEnabled.invoke()) {
                    // runCatching catches a failed submission, such as an executor that rejects
                    // work. The failure is logged instead of aborting the bind.
                    val result: Result<Unit> = runCatching {
                        iconExecutor.execute(
                            TaskRunnable(this, req, icon, key, 1)
                        )
                    }
                    if (result.exceptionOrNull() != null) {
                        val failure: Throwable = result.exceptionOrNull()!!
                        Log.e("LauncherAppList", "loadAppIconAsync submit failed slot=$key", failure)
                    }
                }
            }
            val itemView = vh.itemView
            CardAnimationHelper.attachPressAnimation(itemView)
            itemView.setOnClickListener(ActionClickListener(this, pkg, cls, 6))
            itemView.setOnLongClickListener(AppLongClickListener(pkg, this, vh, cls, entry))
        } else if (item == GearResult) {
            val vh = holder as ItemViewHolder
            val px: Int = AppUtils.iconSizePx(ctx, iconSize)
            val icon = vh.icon
            val lp = icon.layoutParams
            lp.width = px
            lp.height = px
            icon.setLayoutParams(lp)
            icon.setBackground(AppUtils.iconBackground(ctx))
            val color = textColor
            val title = vh.title
            title.setTextColor(color)
            title.setText(ctx.getString(2131822529))
            // The desktop tile is tagged with a fixed marker instead of a package/class key.
            val oemPkg = "@oem_system_desktop@"
            icon.setTag(oemPkg)
            // If PermissionUtil has no default icon, a bundled drawable is used instead.
            val oemDrawable = PermissionUtil.defaultIcon(ctx)
                ?: ctx.getDrawable(2131231062)
            icon.setImageDrawable(oemDrawable)
            val itemView = vh.itemView
            CardAnimationHelper.attachPressAnimation(itemView)
            itemView.setOnClickListener(ButtonClickListener2(6, this))
            itemView.setOnLongClickListener(CallbackErrorMessageTask())
        } else if (item is BandLabelFunction) {
            // A blank cell shows nothing, so a recycled app cell is cleared.
            val vh = holder as ItemViewHolder
            vh.icon.setTag(null)
            vh.icon.setImageDrawable(null as Drawable?)
            vh.title.setText(null)
            vh.itemView.setOnClickListener(null)
            vh.itemView.setOnLongClickListener(null)
        } else if (item == AcCommands) {
            // The add tile gets its background colour only if its layout contains that child view.
            val add = holder.itemView.findViewById<View>(2131296344)
            if (add != null) {
                val res = AppUtils.resources(ctx)
                add.setBackgroundColor(res.getColor(2131099680))
            }
        }
    }

    /**
     * For apps, the package hash fills the high 32 bits and the class hash the low 32. The mask
     * stops a negative class hash from overwriting the high half: a hash of -1 sign-extends to all
     * ones, but masked it gives 0xFFFFFFFF. Blank cells use their masked hash. The two fixed tiles
     * use Long.MIN_VALUE and Long.MIN_VALUE + 1, so their IDs differ.
     */
    public override fun getItemId(position: Int): Long {
        val o = rows[position]
        return when (o) {
            is AppEntry -> {
                val info = o.info
                val p: String = info.activityInfo.packageName
                val c: String = info.activityInfo.name
                (p.hashCode().toLong() shl 32) or
                    (c.hashCode().toLong() and 0xFFFFFFFFL)
            }
            is BandLabelFunction -> o.hashCode().toLong() and 0xFFFFFFFFL
            GearResult -> -9223372036854775807L
            AcCommands -> java.lang.Long.MIN_VALUE
            else -> throw InvalidLevelException()
        }
    }
}
