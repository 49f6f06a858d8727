package com.fenvevia.qiangu.launcher

import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.control.LauncherAction
import app.launcher.nav.NavAppCache
import app.launcher.nav.NavAppPicker
import app.launcher.nav.NavAppPickerSnapshot
import app.launcher.ui.AppUtils
import app.launcher.ui.HomeCompanyNavigator
import app.launcher.ui.ToastHelper
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture

/**
 * The navigation-app picker, started by [NavAppPicker.launchPickerActivity] when the main activity
 * cannot host the picker dialog. A picked app is saved through the navigator that asked for it.
 */
class NavAppPickerActivity : AppCompatActivity() {

    companion object {
        /** The live picker, read by the launcher to dismiss or reuse it. */
        @JvmField
        @Volatile
        var currentRef: WeakReference<NavAppPickerActivity>? = null
    }

    /** Completed with the picked app, or null when the picker closes without one. */
    val pendingResult = CompletableFuture<ResolveInfo?>()

    /** 0 loading, 1 list shown, 2 failed. */
    var pickerState = 0
    var currentRequestId = 0
    var adapter: PickerAdapter? = null
    var lastSnapshot: NavAppPickerSnapshot? = null
    var contentView: View? = null
    val loading = Loading()

    inner class Loading {
        var spinner: ProgressBar? = null

        fun finish() {
            spinner?.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentRef = WeakReference(this)
        val root = FrameLayout(this)
        val content = layoutInflater.inflate(R.layout.nav_app_picker_content, root, false) as ViewGroup
        content.visibility = View.INVISIBLE
        root.addView(content)
        val spinner = ProgressBar(this)
        root.addView(spinner, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        loading.spinner = spinner
        contentView = content
        setContentView(root)
        reload()
    }

    /** Loads the list on the nav-app executor; an answer for an older request is dropped. */
    fun reload() {
        val requestId = ++currentRequestId
        pickerState = 0
        NavAppCache.getSnapshot(applicationContext)?.let { show(requestId, it) }
        val app = applicationContext
        NavAppCache.executor.execute {
            val snapshot = runCatching { NavAppCache.refreshSnapshot(app) }.getOrNull()
            NavAppPicker.mainHandler.post {
                if (requestId != currentRequestId || isFinishing || isDestroyed) return@post
                if (snapshot == null) {
                    pickerState = 2
                    ToastHelper.showResource(this, false, R.string.nav_app_picker_failed)
                    pendingResult.complete(null)
                    finish()
                } else {
                    show(requestId, snapshot)
                }
            }
        }
    }

    private fun show(requestId: Int, snapshot: NavAppPickerSnapshot) {
        if (requestId != currentRequestId) return
        val navigator = NavAppPicker.pickerActivityRef.get()
        if (navigator == null) {
            finish()
            return
        }
        if (lastSnapshot === snapshot && adapter != null) {
            adapter?.notifyDataSetChanged()
        } else {
            populate(navigator, snapshot)
            lastSnapshot = snapshot
        }
        contentView?.visibility = View.VISIBLE
        loading.finish()
        pickerState = 1
    }

    fun populate(navigator: HomeCompanyNavigator, snapshot: NavAppPickerSnapshot) {
        if (snapshot.apps.isEmpty()) {
            ToastHelper.showResource(this, false, R.string.nav_no_available_app)
        }
        val list = adapter ?: PickerAdapter().also { created ->
            adapter = created
            (contentView as ViewGroup).addView(RecyclerView(this).apply {
                layoutManager = LinearLayoutManager(this@NavAppPickerActivity)
                adapter = created
            }, LinearLayout.LayoutParams(-1, -2))
        }
        list.onPick = LauncherAction(navigator, 9, this)
        list.apps = snapshot.apps
        list.notifyDataSetChanged()
    }

    /** Called once the chosen app is saved. */
    fun onAppPicked() {
        finish()
    }

    override fun onDestroy() {
        if (currentRef?.get() === this) currentRef = null
        pendingResult.complete(null)
        super.onDestroy()
    }

    inner class PickerAdapter : RecyclerView.Adapter<PickerAdapter.Row>() {
        var apps: List<ResolveInfo> = emptyList()
        var onPick: ((Any?) -> Any?)? = null

        inner class Row(val view: LinearLayout, val icon: ImageView, val label: TextView) : RecyclerView.ViewHolder(view)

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
            row.addView(icon, LinearLayout.LayoutParams(96, 96))
            row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
            return Row(row, icon, label)
        }

        override fun onBindViewHolder(holder: Row, position: Int) {
            val info = apps[position]
            holder.label.text = info.loadLabel(packageManager)
            holder.icon.setImageDrawable(AppUtils.getCachedIcon(this@NavAppPickerActivity, info)
                ?: AppUtils.loadAppIcon(this@NavAppPickerActivity, info))
            holder.view.setOnClickListener {
                pendingResult.complete(info)
                onPick?.invoke(info)
            }
        }
    }
}
