package com.fenvevia.qiangu.launcher

import android.content.pm.ResolveInfo
import android.os.Bundle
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
class NavAppPickerActivity : AppPickerActivity<HomeCompanyNavigator, NavAppPickerSnapshot>(false) {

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
    var onPick: ((Any?) -> Any?)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentRef = WeakReference(this)
        setPickerContent(R.layout.nav_app_picker_content)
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
        if (showSnapshot(requestId, snapshot) { NavAppPicker.pickerActivityRef.get() }) pickerState = 1
    }

    override fun populate(navigator: HomeCompanyNavigator, snapshot: NavAppPickerSnapshot) {
        if (snapshot.apps.isEmpty()) {
            ToastHelper.showResource(this, false, R.string.nav_no_available_app)
        }
        onPick = LauncherAction(navigator, 9, this)
        showApps(snapshot.apps)
    }

    override fun bindRow(holder: PickerAdapter.Row, info: ResolveInfo) {
        holder.view.setOnClickListener {
            pendingResult.complete(info)
            onPick?.invoke(info)
        }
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
}

/**
 * What the navigation-app and shortcut pickers share: the content layout shown behind a spinner
 * until the first list arrives, and a row of icon and label per app ([checkable]: and a check box).
 */
abstract class AppPickerActivity<O, S>(private val checkable: Boolean) : AppCompatActivity() {
    var currentRequestId = 0
    var adapter: PickerAdapter? = null
    var lastSnapshot: S? = null
    @get:JvmName("pickerContentView") @set:JvmName("pickerContentView")
    var contentView: View? = null
    val loading = Loading()

    inner class Loading {
        var spinner: ProgressBar? = null

        fun finish() {
            spinner?.visibility = View.GONE
        }
    }

    /** Shows [layout] hidden behind a spinner until [showSnapshot] reveals it. */
    fun setPickerContent(layout: Int) {
        val root = FrameLayout(this)
        val content = layoutInflater.inflate(layout, root, false) as ViewGroup
        content.visibility = View.INVISIBLE
        root.addView(content)
        val spinner = ProgressBar(this)
        root.addView(spinner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        loading.spinner = spinner
        contentView = content
        setContentView(root)
    }

    /**
     * Shows [snapshot] for the owner [ownerOf] finds; an answer for an older request is dropped and
     * the picker closes when there is no owner. True when shown.
     */
    fun showSnapshot(requestId: Int, snapshot: S, ownerOf: () -> O?): Boolean {
        if (requestId != currentRequestId) return false
        val owner = ownerOf()
        if (owner == null) {
            finish()
            return false
        }
        if (lastSnapshot === snapshot && adapter != null) {
            adapter?.notifyDataSetChanged()
        } else {
            populate(owner, snapshot)
            lastSnapshot = snapshot
        }
        contentView?.visibility = View.VISIBLE
        loading.finish()
        return true
    }

    abstract fun populate(owner: O, snapshot: S)

    /** Binds what a row does beyond showing the app's icon and label. */
    abstract fun bindRow(holder: PickerAdapter.Row, info: ResolveInfo)

    /** Lists [apps], adding the list view on first use. */
    fun showApps(apps: List<ResolveInfo>) {
        val list = adapter ?: PickerAdapter().also { created ->
            adapter = created
            (contentView as ViewGroup).addView(RecyclerView(this).apply {
                layoutManager = LinearLayoutManager(this@AppPickerActivity)
                adapter = created
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        list.apps = apps
        list.notifyDataSetChanged()
    }

    inner class PickerAdapter : RecyclerView.Adapter<PickerAdapter.Row>() {
        var apps: List<ResolveInfo> = emptyList()

        inner class Row(val view: LinearLayout, val icon: ImageView, val label: TextView, val check: CheckBox?) :
            RecyclerView.ViewHolder(view)

        override fun getItemCount(): Int = apps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
            val context = parent.context
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(32, 16, 32, 16)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val icon = ImageView(context)
            val label = TextView(context).apply { setPadding(24, 0, 0, 0) }
            val check = if (checkable) CheckBox(context) else null
            row.addView(icon, LinearLayout.LayoutParams(96, 96))
            row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            check?.let { row.addView(it) }
            return Row(row, icon, label, check)
        }

        override fun onBindViewHolder(holder: Row, position: Int) {
            val info = apps[position]
            holder.label.text = info.loadLabel(packageManager)
            holder.icon.setImageDrawable(AppUtils.getCachedIcon(this@AppPickerActivity, info)
                ?: AppUtils.loadAppIcon(this@AppPickerActivity, info))
            bindRow(holder, info)
        }
    }
}
