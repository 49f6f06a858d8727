package com.fenvevia.qiangu.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import app.boot.mainActivityRef
import app.launcher.ui.ShortcutBarController
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Chooses the apps of the desktop shortcut bar. A checked app is stored as "package/activity" in
 * the bar's `shortcut_components` list (at most five), then the bar is rebuilt.
 */
class ShortcutPickerActivity : AppPickerActivity<ShortcutBarController, List<ResolveInfo>>(true) {

    companion object {
        private const val MAX_SHORTCUTS = 5

        /** The live picker, read by the launcher to raise or dismiss it. */
        @JvmField
        @Volatile
        var currentRef: WeakReference<ShortcutPickerActivity>? = null

        private val loader = Executors.newSingleThreadExecutor()

        @Volatile
        private var cachedApps: List<ResolveInfo>? = null

        /** The app list of the last load, or null before the first. */
        val cachedEntries: List<ResolveInfo>? get() = cachedApps

        /** Queries the launchable apps ahead of the picker, so it opens with its list ready. */
        @JvmStatic
        fun preload(context: Context): List<ResolveInfo> {
            val pm = context.applicationContext.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val apps = pm.queryIntentActivities(intent, 0)
                .filter { it.activityInfo.packageName != context.packageName }
                .sortedBy { it.loadLabel(pm).toString() }
            cachedApps = apps
            return apps
        }

        /** Leaves the picker and brings the launcher back to the front. */
        @JvmStatic
        fun returnHome() {
            val picker = currentRef?.get() ?: return
            val home = Intent(picker, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            runCatching { picker.startActivity(home) }
            picker.finish()
        }
    }

    val uiQueue = Handler(Looper.getMainLooper())
    val exitAnimator = ExitAnimator()
    var controller: ShortcutBarController? = null

    /** Fades the picker out, then runs the given step. */
    inner class ExitAnimator {
        fun whenDone(action: () -> Any?) {
            window.decorView.animate().alpha(0f).setDuration(150L).withEndAction { action() }.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentRef = WeakReference(this)
        setPickerContent(R.layout.shortcut_picker_content)
        reloadList()
    }

    fun bringToFront() {
        val intent = Intent(this, ShortcutPickerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { startActivity(intent) }
    }

    /** Loads the app list off the main thread; an answer for an older request is dropped. */
    fun reloadList() {
        val requestId = ++currentRequestId
        cachedApps?.let { show(requestId, it) }
        val app = applicationContext
        loader.execute {
            val apps = runCatching { preload(app) }.getOrNull() ?: return@execute
            uiQueue.post { if (!isFinishing && !isDestroyed) show(requestId, apps) }
        }
    }

    private fun show(requestId: Int, apps: List<ResolveInfo>) {
        showSnapshot(requestId, apps) { mainActivityRef?.get()?.shortcutBarController }
    }

    /** The app list of the last load, or null before the first. */
    val cachedEntries: List<ResolveInfo>? get() = cachedApps

    /** The app list on screen, or null before the first load is shown. */
    val catalog: List<ResolveInfo>? get() = lastSnapshot

    /** Shows [apps] again for the bar of a (possibly new) main activity. */
    fun bind(controller: ShortcutBarController, apps: List<ResolveInfo>) = populate(controller, apps)

    override fun populate(controller: ShortcutBarController, apps: List<ResolveInfo>) {
        this.controller = controller
        showApps(apps)
    }

    override fun onDestroy() {
        if (currentRef?.get() === this) currentRef = null
        super.onDestroy()
    }

    override fun bindRow(holder: PickerAdapter.Row, info: ResolveInfo) {
        val check = holder.check as CheckBox
        val component = info.activityInfo.packageName + "/" + info.activityInfo.name
        val bar = controller
        check.setOnCheckedChangeListener(null)
        check.isChecked = bar != null && component in bar.readShortcutComponents()
        check.setOnCheckedChangeListener { button, checked ->
            val target = controller ?: return@setOnCheckedChangeListener
            val current = target.readShortcutComponents().toMutableList()
            if (checked) {
                // The bar holds at most five shortcuts; a sixth tick is undone.
                if (current.size >= MAX_SHORTCUTS) {
                    button.isChecked = false
                    return@setOnCheckedChangeListener
                }
                current.add(component)
            } else {
                current.remove(component)
            }
            target.activity.launcherPrefs.edit().putString("shortcut_components", current.joinToString("|")).apply()
            target.invalidate()
        }
        holder.view.setOnClickListener { check.toggle() }
    }
}
