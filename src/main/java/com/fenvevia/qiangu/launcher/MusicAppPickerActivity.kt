package com.fenvevia.qiangu.launcher

import android.content.Context
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.music.MusicAppLoader
import app.music.MusicAppResolver
import app.music.MusicPickerLauncher
import java.lang.ref.WeakReference

/**
 * Chooses which installed music apps the launcher's music card cycles through. The list is the
 * picker snapshot (known apps first); a checked app is kept in launcher_prefs music_app_packages.
 */
class MusicAppPickerActivity : AppCompatActivity() {

    private val adapter = PickerAdapter()
    private lateinit var subtitle: TextView
    private var generation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        subtitle = TextView(this).apply { setPadding(32, 24, 32, 24) }
        root.addView(subtitle)
        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MusicAppPickerActivity)
            adapter = this@MusicAppPickerActivity.adapter
        }
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        currentRef = WeakReference(this)
        load()
    }

    override fun onDestroy() {
        if (currentRef?.get() === this) currentRef = null
        super.onDestroy()
    }

    private fun load() {
        val gen = ++generation
        MusicAppLoader.getFreshSnapshot(this)?.let { show(it.apps) }
        val app = applicationContext
        MusicAppLoader.loaderExecutor.execute {
            val snapshot = runCatching { MusicAppLoader.loadSnapshot(app) }.getOrNull() ?: return@execute
            MusicPickerLauncher.mainHandler.post {
                if (gen == generation && !isFinishing && !isDestroyed) show(snapshot.apps)
            }
        }
    }

    private fun show(apps: List<ResolveInfo>) {
        adapter.apps = apps
        adapter.selected = MusicAppResolver.getMusicPackages(this).toMutableSet()
        adapter.notifyDataSetChanged()
        updateSubtitle()
    }

    private fun updateSubtitle() {
        subtitle.text = getString(R.string.music_app_count, adapter.selected.size)
    }

    /** Adds or removes [pkg] from the chosen list, keeping the order of the picker list. */
    private fun toggle(pkg: String, checked: Boolean) {
        val selected = adapter.selected
        if (checked) selected.add(pkg) else selected.remove(pkg)
        val ordered = adapter.apps.map { it.activityInfo.packageName }.filter { it in selected } +
            selected.filter { pkg2 -> adapter.apps.none { it.activityInfo.packageName == pkg2 } }
        getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putString("music_app_packages", ordered.joinToString("|"))
            .putBoolean("music_picker_exact_packages", true)
            .apply()
        MusicAppResolver.refreshMusicPackages(this)
        updateSubtitle()
    }

    private inner class PickerAdapter : RecyclerView.Adapter<PickerAdapter.Row>() {
        var apps: List<ResolveInfo> = emptyList()
        var selected: MutableSet<String> = mutableSetOf()

        inner class Row(val view: LinearLayout, val label: TextView, val check: CheckBox) : RecyclerView.ViewHolder(view)

        override fun getItemCount(): Int = apps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
            val context = parent.context
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(32, 16, 32, 16)
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            }
            val label = TextView(context)
            val check = CheckBox(context)
            row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(check)
            return Row(row, label, check)
        }

        override fun onBindViewHolder(holder: Row, position: Int) {
            val info = apps[position]
            val pkg = info.activityInfo.packageName
            holder.label.text = when (pkg.trim()) {
                "__builtin_local_music__" -> getString(R.string.local_music_app_name)
                "__vehicle_multimedia__" -> "com.fenvevia.mediacenter"
                else -> info.loadLabel(packageManager).toString()
            }
            holder.check.setOnCheckedChangeListener(null)
            holder.check.isChecked = pkg in selected
            holder.check.setOnCheckedChangeListener { _, checked -> toggle(pkg, checked) }
            holder.view.setOnClickListener { holder.check.toggle() }
        }
    }

    companion object {
        /** The picker screen while it is open. */
        @Volatile var currentRef: WeakReference<MusicAppPickerActivity>? = null
    }
}
