package com.fenvevia.qiangu.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.boot.mainActivityRef
import app.launcher.ui.AppUtils
import app.launcher.ui.ShortcutBarController
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Chooses the apps of the desktop shortcut bar. A checked app is stored as "package/activity" in
 * the bar's `shortcut_components` list (at most five), then the bar is rebuilt.
 */
class ShortcutPickerActivity : AppCompatActivity() {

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
        @JvmStatic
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
    var currentRequestId = 0
    var adapter: PickerAdapter? = null
    var lastSnapshot: List<ResolveInfo>? = null
    var contentView: View? = null
    val loading = Loading()

    inner class Loading {
        var spinner: ProgressBar? = null

        fun finish() {
            spinner?.visibility = View.GONE
        }
    }

    /** Fades the picker out, then runs the given step. */
    inner class ExitAnimator {
        fun whenDone(action: () -> Any?) {
            window.decorView.animate().alpha(0f).setDuration(150L).withEndAction { action() }.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentRef = WeakReference(this)
        val root = FrameLayout(this)
        val content = layoutInflater.inflate(R.layout.shortcut_picker_content, root, false) as ViewGroup
        content.visibility = View.INVISIBLE
        root.addView(content)
        val spinner = ProgressBar(this)
        root.addView(spinner, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        loading.spinner = spinner
        contentView = content
        setContentView(root)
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
        if (requestId != currentRequestId) return
        val controller = mainActivityRef?.get()?.shortcutBarController
        if (controller == null) {
            finish()
            return
        }
        if (lastSnapshot === apps && adapter != null) {
            adapter?.notifyDataSetChanged()
        } else {
            populate(controller, apps)
            lastSnapshot = apps
        }
        contentView?.visibility = View.VISIBLE
        loading.finish()
    }

    /** The app list of the last load, or null before the first. */
    val cachedEntries: List<ResolveInfo>? get() = cachedApps

    /** The app list on screen, or null before the first load is shown. */
    val catalog: List<ResolveInfo>? get() = lastSnapshot

    /** Shows [apps] again for the bar of a (possibly new) main activity. */
    fun bind(controller: ShortcutBarController, apps: List<ResolveInfo>) = populate(controller, apps)

    fun populate(controller: ShortcutBarController, apps: List<ResolveInfo>) {
        val list = adapter ?: PickerAdapter().also { created ->
            adapter = created
            (contentView as ViewGroup).addView(RecyclerView(this).apply {
                layoutManager = LinearLayoutManager(this@ShortcutPickerActivity)
                adapter = created
            }, LinearLayout.LayoutParams(-1, -2))
        }
        list.controller = controller
        list.apps = apps
        list.notifyDataSetChanged()
    }

    override fun onDestroy() {
        if (currentRef?.get() === this) currentRef = null
        super.onDestroy()
    }

    inner class PickerAdapter : RecyclerView.Adapter<PickerAdapter.Row>() {
        var apps: List<ResolveInfo> = emptyList()
        var controller: ShortcutBarController? = null

        inner class Row(val view: LinearLayout, val icon: ImageView, val label: TextView, val check: CheckBox) :
            RecyclerView.ViewHolder(view)

        override fun getItemCount(): Int = apps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
            val context = parent.context
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(32, 16, 32, 16)
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            }
            val icon = ImageView(context)
            val label = TextView(context).apply { setPadding(24, 0, 0, 0) }
            val check = CheckBox(context)
            row.addView(icon, LinearLayout.LayoutParams(96, 96))
            row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(check)
            return Row(row, icon, label, check)
        }

        override fun onBindViewHolder(holder: Row, position: Int) {
            val info = apps[position]
            val component = info.activityInfo.packageName + "/" + info.activityInfo.name
            holder.label.text = info.loadLabel(packageManager)
            holder.icon.setImageDrawable(AppUtils.getCachedIcon(this@ShortcutPickerActivity, info)
                ?: AppUtils.loadAppIcon(this@ShortcutPickerActivity, info))
            val bar = controller
            holder.check.setOnCheckedChangeListener(null)
            holder.check.isChecked = bar != null && component in bar.readShortcutComponents()
            holder.check.setOnCheckedChangeListener { button, checked ->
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
            holder.view.setOnClickListener { holder.check.toggle() }
        }
    }
}
