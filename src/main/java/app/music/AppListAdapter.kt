/*
 * Shows a list of ResolveInfo apps in a RecyclerView in one of two modes, fixed by the constructor
 * used. Mode 0 serves a MusicCoverController with a label, subtitle, checkbox and icon per row,
 * and mode 1 serves a HomeCompanyNavigator with a title, package name and icon. Icons come from a
 * cache when one is there. Otherwise the icon is cleared, the row key is put on it as a tag, and a
 * task is queued on the host activity's background executor. Taps go to listener objects built
 * from the adapter and the row's data.
 */
package app.music

import app.launcher.control.ClickDispatcher
import app.launcher.control.LauncherAction
import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ui.CommandRunnable
import app.launcher.ui.DialogHelper
import app.launcher.ui.HomeCompanyNavigator
import app.launcher.ui.MusicCoverController
import app.launcher.ui.TileClickListener
import app.launcher.nav.ItemViewHolder
import app.localmusic.TaskRunnable
import theme.Drawables
import app.boot.LauncherHelper

/**
 * $id selects the mode, and host must be the matching controller type because onBindViewHolder
 * casts it.
 */
class AppListAdapter private constructor(
    private val `$id`: Int,
    val host: Any,
    var textColor: Int,
    val clickListener: Function<*>,
    var apps: List<ResolveInfo>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Builds the plain list mode (id 1).
     */
    constructor(
        host: HomeCompanyNavigator,
        apps: List<ResolveInfo>,
        textColor: Int,
        clickListener: LauncherAction
    ) : this(1, host, textColor, clickListener, apps)

    /**
     * Builds the music picker mode (id 0).
     */
    constructor(
        host: MusicCoverController,
        apps: List<ResolveInfo>,
        textColor: Int,
        clickListener: Function2<*, *, *>
    ) : this(0, host, textColor, clickListener, apps)

    override fun getItemCount(): Int {
        return this.apps.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (this.`$id`) {
            0 -> {
                val appHolder = holder as AppViewHolder
                val info = this.apps[i]
                val pkg = info.activityInfo.packageName
                // The key is package and activity class joined by a slash, e.g.
                // "com.example/com.example.Main".
                val key = pkg + "/" + info.activityInfo.name
                val musicHost = this.host as MusicCoverController
                val ctx = musicHost.activity
                appHolder.label.setTextColor(this.textColor)
                // The formatter gets every listed package name, rebuilt on each bind, so one bind
                // costs time in proportion to the whole list.
                val packageNames = ArrayList<String>(this.apps.size)

                for (app in this.apps) {
                    packageNames.add(app.activityInfo.packageName)
                }

                appHolder.label.setText(
                    AppLabelFormatter.format(
                        ctx,
                        pkg,
                        info.loadLabel(ctx.packageManager).toString(),
                        packageNames
                    )
                )
                // The subtitle always shows in this mode, in the theme's secondary text color.
                val subtitleColor = LauncherHelper.secondaryTextColor(ctx)
                appHolder.subtitle.setTextColor(subtitleColor)
                appHolder.subtitle.setVisibility(View.VISIBLE)
                // Built-in local music shows a string resource. The vehicle multimedia
                // pseudo-package and the BYD media center both show "com.fenvevia.mediacenter". Any
                // other app shows its own package name.
                appHolder.subtitle
                    .setText(
                        (if (
                                pkg.trim() ==
                                "__builtin_local_music__"
                            ) ctx.getString(2131821323)
                        else (if (
                                pkg.trim() == "__vehicle_multimedia__" ||
                                    pkg.trim() == "com.fenvevia.mediacenter"
                            ) "com.fenvevia.mediacenter"
                        else pkg))
                    )
                val selector = Drawables.itemBackground(ctx)
                appHolder.icon.setBackground(selector)
                appHolder.icon.setTag(key)
                // The checkbox mirrors whether this package is currently the selected music app.
                val checked = MusicAppResolver.isSelected(ctx, pkg)
                appHolder.checkBox.setChecked(checked)
                // Comparisons use the trimmed name, so surrounding spaces do not hide a
                // pseudo-package; the two pseudo-packages and the media center get a fixed
                // resource icon and never touch the icon cache.
                if (pkg.trim() != "__builtin_local_music__") {
                    if (!(
                            pkg.trim() == "__vehicle_multimedia__" ||
                                pkg.trim() == "com.fenvevia.mediacenter"
                        )
                    ) {
                        val iconDrawable = DialogHelper.loadCachedIcon(ctx, info)
                        if (iconDrawable != null) {
                            appHolder.icon.setImageDrawable(iconDrawable)
                        } else {
                            // No cached icon yet: load it off the main thread.
                            appHolder.icon.setImageDrawable(null)
                            // The task gets the holder together with the key that was just set as
                            // the icon tag.
                            ctx.backgroundExecutor
                                .execute(CommandRunnable(ctx, info, this, appHolder, key, 5))
                        }
                    } else {
                        // On this path pkg is the vehicle pseudo-package or the media center, so
                        // the second resource is the one used.
                        appHolder.icon
                            .setImageResource(
                                if (pkg.trim() == "__builtin_local_music__") 2131230992
                                else 2131231027
                            )
                    }
                } else {
                    // On this path pkg is the built-in local music entry, so the first resource is
                    // the one used.
                    appHolder.icon
                        .setImageResource(
                            if (pkg.trim() == "__builtin_local_music__") 2131230992
                            else 2131231027)
                }

                // A new listener is made on each bind, so the click always acts on the row's
                // current app.
                appHolder.itemView
                    .setOnClickListener(
                        TileClickListener(
                            ctx,
                            pkg,
                            appHolder,
                            this,
                            info,
                            2
                        )
                    )
            }

            else -> {
                // The plain mode shows the raw package name and has no checkbox or pseudo-package
                // handling.
                val itemHolder = holder as ItemViewHolder
                val info = this.apps[i]
                // Unlike mode 0, the key here comes from DialogHelper rather than being built
                // inline.
                val key = DialogHelper.componentKey(info)
                val pkgName = info.activityInfo.packageName
                itemHolder.titleView.setTextColor(this.textColor)
                val homeHost = this.host as HomeCompanyNavigator
                itemHolder.titleView
                    .setText(info.loadLabel(homeHost.activity.packageManager).toString())
                val ctx1 = homeHost.activity
                val secondaryColor = LauncherHelper.secondaryTextColor(ctx1)
                itemHolder.subtitleView.setTextColor(secondaryColor)
                itemHolder.subtitleView.setText(pkgName)
                val selector1 = Drawables.itemBackground(ctx1)
                itemHolder.iconView.setBackground(selector1)
                itemHolder.iconView.setTag(key)
                val iconDrawable1 = DialogHelper.loadCachedIcon(ctx1, info)
                if (iconDrawable1 != null) {
                    itemHolder.iconView.setImageDrawable(iconDrawable1)
                } else {
                    // The icon is cleared first so a recycled row does not keep showing the
                    // previous app's icon while the load runs.
                    itemHolder.iconView.setImageDrawable(null)
                    ctx1.backgroundExecutor.execute(
                        TaskRunnable(this, info, itemHolder, key, 10)
                    )
                }

                itemHolder.itemView.setOnClickListener(ClickDispatcher(this, 11, info))
            }
        }
    }

    /**
     * Each mode inflates its own layout and returns the holder type that onBindViewHolder casts to
     * for the same mode.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        when (this.`$id`) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(2131492995, parent, false)
                return AppViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(2131492985, parent, false)
                return ItemViewHolder(view)
            }
        }
    }
}
