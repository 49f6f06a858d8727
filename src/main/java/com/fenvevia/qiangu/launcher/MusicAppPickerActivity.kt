package com.fenvevia.qiangu.launcher

import android.content.Context
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.widget.TextView
import app.launcher.ui.MusicCoverController
import app.launcher.ui.PickerResultCallback
import app.launcher.ui.ToastHelper
import app.music.MusicAppLoader
import app.music.MusicAppPickerSnapshot
import app.music.MusicAppResolver
import app.music.MusicPickerLauncher
import java.lang.ref.WeakReference

/**
 * Chooses which installed music apps the launcher's music card cycles through. The list is the
 * picker snapshot (known apps first); a checked app is kept in launcher_prefs music_app_packages.
 */
class MusicAppPickerActivity : AppPickerActivity<MusicCoverController, MusicAppPickerSnapshot>(true) {

    private var selected: MutableSet<String> = mutableSetOf()
    val resultHandler = ResultHandler()

    /** Takes the answer for the picker; with none (null) the picker simply closes. */
    inner class ResultHandler {
        fun submit(result: ResolveInfo?) {
            MusicPickerLauncher.mainHandler.post { if (result == null) closePicker() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPickerContent(R.layout.music_app_picker_content)
        currentRef = WeakReference(this)
        load()
    }

    override fun onDestroy() {
        if (currentRef?.get() === this) currentRef = null
        super.onDestroy()
    }

    fun closePicker() {
        if (!isFinishing) finish()
    }

    /** Loads the list on the picker executor; the answer goes through [PickerResultCallback]. */
    private fun load() {
        val requestId = ++currentRequestId
        val fresh = MusicAppLoader.getFreshSnapshot(this)
        fresh?.let { show(requestId, it) }
        val app = applicationContext
        MusicAppLoader.loaderExecutor.execute {
            val snapshot = runCatching { MusicAppLoader.loadSnapshot(app) }.getOrNull()
            if (snapshot == null) {
                // With no list to show, the picker says so and closes.
                if (fresh == null) {
                    ToastHelper.showResource(app, false, R.string.nav_app_picker_failed)
                    resultHandler.submit(null)
                }
                return@execute
            }
            MusicPickerLauncher.mainHandler.post {
                if (!isDestroyed) show(requestId, snapshot)
            }
        }
    }

    /** The music card that asked for the picker receives the list; without one the picker closes. */
    private fun show(requestId: Int, snapshot: MusicAppPickerSnapshot) {
        val owner = MusicPickerLauncher.pickerReference.get()
        if (owner == null) {
            finish()
            return
        }
        PickerResultCallback(this, requestId, owner, 1).invoke(snapshot)
    }

    override fun populate(owner: MusicCoverController, snapshot: MusicAppPickerSnapshot) {
        selected = MusicAppResolver.getMusicPackages(this).toMutableSet()
        showApps(snapshot.apps)
        updateSubtitle()
    }

    private fun updateSubtitle() {
        contentView?.findViewById<TextView>(R.id.lockscreen_pin_error)?.text =
            getString(R.string.music_app_count, selected.size)
    }

    /** Adds or removes [pkg] from the chosen list, keeping the order of the picker list. */
    private fun toggle(pkg: String, checked: Boolean) {
        if (checked) selected.add(pkg) else selected.remove(pkg)
        val apps = adapter?.apps.orEmpty()
        val ordered = apps.map { it.activityInfo.packageName }.filter { it in selected } +
            selected.filter { pkg2 -> apps.none { it.activityInfo.packageName == pkg2 } }
        getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putString("music_app_packages", ordered.joinToString("|"))
            .putBoolean("music_picker_exact_packages", true)
            .apply()
        MusicAppResolver.refreshMusicPackages(this)
        updateSubtitle()
    }

    override fun bindRow(holder: PickerAdapter.Row, info: ResolveInfo) {
        val pkg = info.activityInfo.packageName
        when (pkg.trim()) {
            "__builtin_local_music__" -> holder.label.text = getString(R.string.local_music_app_name)
            "__vehicle_multimedia__" -> holder.label.text = "com.fenvevia.mediacenter"
        }
        val check = holder.check ?: return
        check.setOnCheckedChangeListener(null)
        check.isChecked = pkg in selected
        check.setOnCheckedChangeListener { _, checked -> toggle(pkg, checked) }
        holder.view.setOnClickListener { check.toggle() }
    }

    companion object {
        /** The picker screen while it is open. */
        @Volatile var currentRef: WeakReference<MusicAppPickerActivity>? = null
    }
}
