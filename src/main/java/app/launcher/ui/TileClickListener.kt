/*
 * One click listener serves three kinds of views, chosen by kind; its five generic slots are cast
 * to that kind's types at click time, and a cast fails if the slots don't match the kind. Kind 0
 * removes a space from one of two stores picked by the BarType ordinal, prunes it from the saved
 * order and dismisses the dialog held in a one-slot array. Kind 1 toggles a tile's pinned flag and
 * shows a prompt instead when the pin limit would be passed. Any other kind toggles an app in the
 * music-app selection and saves the canonical list.
 */
package app.launcher.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ImageButton
import app.boot.LauncherHelper
import app.launcher.ActivityLauncher
import app.cache.BarSpaceInstance
import app.music.AppLabelFormatter
import app.music.AppListAdapter
import app.music.AppViewHolder
import app.music.MusicAppRegistry
import app.music.MusicAppResolver
import app.settings.PermissionUtils
import app.callback.AcAction
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.MainActivity
import java.lang.ref.Reference

class TileClickListener(
    val source: Any?,
    val item: Any?,
    val target: Any?,
    val handler: Any?,
    val extra: Any?,
    val kind: Int
) : View.OnClickListener {

    /**
     * The arguments fill the generic slots in a different order: itemView goes to target and
     * onChanged to handler, which is where kind 1 reads them.
     */
    constructor(context: Context, tile: PinnedItem, onChanged: AcAction, itemView: View, badge: ImageButton) : this(context, tile, itemView, onChanged, badge, 1)

    override fun onClick(view: View) {
        when (this.kind) {
            0 -> {
                val barType = this.source as BarType
                val context = this.item as HostActivity
                val space = this.target as BarSpaceInstance
                val onChanged = this.handler as Function0<*>
                val handleRef = this.extra as Array<AppDialog?>
                val ordinal: Int = barType.ordinal
                val spaceId = space.spaceId
                // Ordinal 0 edits the ActivityLauncher store and ordinal 1 the PermissionUtils
                // store; any other ordinal changes nothing but still notifies and dismisses.
                if (ordinal != 0) {
                    if (ordinal == 1) {
                        ActivityLauncher.ensureMigrated(context)
                        val spaces = PermissionUtils.loadSpaces(context)
                        val remaining = spaces.filter { it.spaceId != spaceId }
                        // The size comparison tells whether the id was present; nothing is saved
                        // when it was absent.
                        if (remaining.size != spaces.size) {
                            PermissionUtils.saveSpaces(context, remaining)
                            // Drop the removed space from the saved order as well.
                            val spacePrefKey = "spc_".plus(spaceId)
                            ActivityLauncher.ensureMigrated(context)
                            // The order is pruned only when a saved order already exists, so
                            // removing a space never writes a new order.
                            if (context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).contains(PermissionUtils.orderKey(context))) {
                                val order = PermissionUtils.loadOrder(context).filter { it != spacePrefKey }
                                PermissionUtils.saveOrder(context, order)
                            }
                        }
                    }
                } else {
                    ActivityLauncher.ensureMigrated(context)
                    val spaces = ActivityLauncher.loadSpaces(context)
                    val remaining = spaces.filter { it.spaceId != spaceId }
                    if (remaining.size != spaces.size) {
                        ActivityLauncher.saveSpaces(context, remaining)
                        val spacePrefKey = "spc_".plus(spaceId)
                        if (ActivityLauncher.hasOrder(context)) {
                            val order = ActivityLauncher.loadOrder(context).filter { it != spacePrefKey }
                            ActivityLauncher.saveOrder(context, order)
                        }
                    }
                }
                onChanged.invoke()
                // The dialog lives in a one-slot array so it can be stored after this listener is
                // created; an empty slot is skipped.
                handleRef[0]?.dismiss()
            }
            1 -> {
                val context = this.source as Context
                val tile = this.item as PinnedItem
                val onChanged = this.handler as Function0<*>
                val itemView = this.target as View
                val badge = this.extra as ImageButton
                // Pinned state is read from storage, so newPinned is the state this click asks
                // for.
                val newPinned = !PinnedItemRegistry.isPinned(context, tile)
                // The prompt appears when pinning would push the count past five. The predicate
                // counts this tile as pinned, so five pinned tiles plus this one gives 6 > 5.
                if (newPinned && !PinnedItemRegistry.isPinned(context, tile) && PinnedItemRegistry.countPinned { PinnedItemRegistry.isPinned(context, it) || it.key == tile.key } > 5) {
                    // Walk the ContextWrapper chain to find the hosting activity.
                    var current: Context = context
                    var host: HostActivity? = null
                    while (current is ContextWrapper) {
                        if (current is HostActivity) {
                            host = current
                            break
                        }
                        current = current.baseContext
                    }
                    // Without a hosting activity the prompt can't be shown, and the click does
                    // nothing.
                    if (host == null) {
                        return
                    }
                    val titleText = context.getString(2131822272)
                    val messageText = context.getString(2131822271)
                    val buttonText = context.getString(2131822689)
                    PopupController.showPromptDialog(host, titleText, messageText, level = AlertLevel.INFO, positiveText = buttonText)
                } else {
                    // The flag is stored under the tile's intentUri in launcher_prefs; apply()
                    // writes it asynchronously.
                    context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean(tile.intentUri, newPinned).apply()
                    val ref: Reference<*>? = LauncherHelper.mainActivityRef
                    var mainActivity = ref?.get() as MainActivity?
                    if (mainActivity != null && (mainActivity.isFinishing || mainActivity.isDestroyed)) {
                        mainActivity = null
                    }
                    mainActivity?.refreshPinnedItems()
                    val pinnedNow = PinnedItemRegistry.isPinned(context, tile)
                    // The badge shows the state read back from storage, not newPinned.
                    badge.setImageResource(if (pinnedNow) 2131231101 else 2131231100)
                    onChanged.invoke()
                    CardAnimationHelper.animateClick(itemView)
                }
            }
            else -> {
                val context = this.source as Context
                val packageName = this.item as String
                val appViewHolder = this.target as AppViewHolder
                val appListAdapter = this.handler as AppListAdapter
                val resolveInfo = this.extra as ResolveInfo
                MusicAppResolver.ensureLoaded(context)
                val trimmedName = packageName.trim()
                // Both multimedia aliases collapse to one id before canonicalId, so clicking
                // either package toggles the same entry.
                val normalizedId = AppLabelFormatter.canonicalId(context, if (trimmedName == "__vehicle_multimedia__" || trimmedName == "com.fenvevia.mediacenter") "__vehicle_multimedia__" else packageName)
                val selected = MusicAppResolver.packages.toMutableList()
                // Matching goes by family: a multimedia id matches any multimedia package, a
                // local-music id any local-music entry, and any other id an equal entry or one
                // that sameApp accepts.
                val matchIndex = selected.indexOfFirst { entry ->
                    if (AppLabelFormatter.isMultimediaId(normalizedId)) AppLabelFormatter.isMultimediaPackage(context, entry)
                    else if (AppLabelFormatter.isLocalMusicId(normalizedId)) AppLabelFormatter.isLocalMusicId(entry)
                    else entry == normalizedId || MusicAppRegistry.sameApp(entry, normalizedId)
                }
                val added: Boolean
                // On a match, the first matching entry is removed; otherwise the id is appended.
                // added records which of the two happened.
                if (matchIndex >= 0) {
                    selected.removeAt(matchIndex)
                    added = false
                } else {
                    selected.add(normalizedId)
                    added = true
                }
                MusicAppResolver.dirty = true
                // Every entry is normalised the same way before distinct(), so both multimedia
                // aliases in the list end up as one id.
                val unifiedIds = selected.map { entry ->
                    val trimmedEntry = entry.trim()
                    if (trimmedEntry == "__vehicle_multimedia__" || trimmedEntry == "com.fenvevia.mediacenter") "__vehicle_multimedia__" else entry
                }
                val canonicalIds = unifiedIds.map { AppLabelFormatter.canonicalId(context, it) }
                MusicAppResolver.packages = canonicalIds.distinct()
                MusicAppResolver.packageSet = MusicAppResolver.packages.toSet()
                // Selected packages other than the multimedia entry and the built-in player.
                MusicAppRegistry.selectedPackages = MusicAppResolver.packages.filter { entry ->
                    val trimmedEntry = entry?.trim() ?: ""
                    if (trimmedEntry == "__vehicle_multimedia__" || trimmedEntry == "com.fenvevia.mediacenter") {
                        false
                    } else {
                        (entry?.trim() ?: "") != "__builtin_local_music__"
                    }
                }.ifEmpty { null }
                // The list is saved as one "|"-joined string with the exact-packages flag set, and
                // listeners are notified afterwards.
                val editor = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                editor.putString("music_app_packages", MusicAppResolver.packages.joinToString("|"))
                editor.putBoolean("music_picker_exact_packages", true)
                editor.apply()
                MusicAppResolver.notifyChanged(context)
                // The checkbox and the adapter's callback both receive the state after the toggle.
                appViewHolder.checkBox.isChecked = added
                (appListAdapter.clickListener as Function2<ResolveInfo, Boolean, *>).invoke(resolveInfo, added)
            }
        }
    }
}
