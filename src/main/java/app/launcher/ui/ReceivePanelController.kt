/*
 * Drives a file-receive panel: a switch starts and stops a background receiver, status and detail
 * texts show network and run state, a list shows received files, and helpers open received files
 * or folders in other apps. Each start or stop advances requestId, and asynchronous results carry
 * the ticket they started with, so refreshAfterReceive and resetIfCurrent drop stale answers.
 * awaitingResult covers the gap between asking the receiver to start and hearing back, and
 * MainActivity.fileReceivePending is kept in step with it. Views are looked up fresh through
 * rootProvider on each call, so a missing root simply skips the UI update.
 */
package app.launcher.ui

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.boot.LauncherHelper
import app.dock.pip.ActionClickListener
import app.dock.pip.CheckedChangeListener
import app.fileimport.JourneyUiCallback
import app.localmusic.MultiActionReceiver
import app.widget.CheckBoxHelper
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.FileReceiveUploadService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File
import java.util.Locale

/**
 * Holds no views itself; every method re-resolves the receive container from a root view and falls
 * back to the root when that container is absent.
 */
class ReceivePanelController(
    val host: MainActivity,
    val wallpaper: () -> DynamicWallpaperController,
    val rootProvider: () -> View?
) {
    /**
     * Created and registered once by registerUploadReceiver; a non-null value is what stops a
     * second registration.
     */
    var uploadReceiver: MultiActionReceiver? = null
    var folderAdapter: FileListAdapter? = null
    /**
     * Cleared whenever the receiver is known to be stopped (bindView when idle, resetView).
     */
    var pendingPath: String? = null
    /**
     * lastPath and lastThumbnail are cleared together by clearPreview whenever the preview area is
     * reset.
     */
    var lastPath: String? = null
    var lastThumbnail: Bitmap? = null
    var selectedPath: String? = null
    /**
     * True only while the switch is being set from code, since every programmatic setChecked in
     * this class is bracketed by raising and lowering it.
     */
    var ignoreCheckChange = false
    /**
     * True between a start request and its result; bindView leaves the switch alone while it is
     * set, and advanceRequestId and resetIfCurrent are the places here that lower it.
     */
    var awaitingResult = false
    /**
     * Guards the stop confirmation in handleOpenAction so a second open action while the dialog is
     * up returns without stacking another dialog.
     */
    var promptShown = false
    var selectedIndex = -1
    /**
     * Set once the switch listener and click listeners are attached, so repeated bindSwitch calls
     * do not attach them again.
     */
    var listenerBound = false
    /**
     * Ticket for the newest start or stop; any result carrying a smaller value is ignored.
     * Example: a start is issued with ticket 3, the user stops, requestId becomes 4, and the late
     * result for 3 is dropped.
     */
    var requestId = 0

    /** The stop-while-uploading prompt is up; the confirm step clears it. */
    var receivePanelVisible: Boolean
        get() = promptShown
        set(value) { promptShown = value }

    fun updateReceiveState() = finishReceive()

    fun advanceRequest() = advanceRequestId()

    val startedFlag = java.util.concurrent.atomic.AtomicBoolean(false)
    val stopInProgress = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Binds the panel in order: receiver registration, listeners, a status text chosen from the
     * network state, the switch synced to the real receiver state, then the list and detail text.
     * When the receiver is running it hands off to DispatchTask on the I/O executor and returns;
     * when it is stopped and nothing is pending it clears the preview and returns.
     */
    fun bindView(rootView: View) {
        val activity = host as MainActivity
        registerUploadReceiver()
        val receiveView = rootView.findViewById<View?>(2131297247) ?: rootView
        bindSwitch(receiveView)
        val receiveSwitch = receiveView.findViewById<ToggleSwitch?>(2131297508) ?: return
        val statusText = receiveView.findViewById<TextView?>(2131297831)
        val detailText = receiveView.findViewById<TextView?>(R.id.share_receive_url_text)
        val renameBtn = receiveView.findViewById<ImageButton?>(R.id.share_receive_copy_button)
        if (statusText != null) {
            val names = activity.getString(2131821844)
            // The SSID read is wrapped in runCatching, so a missing service or a thrown exception
            // becomes null rather than failing the bind.
            val ssids = runCatching { (activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.ssid?.trim()?.trim('"') }.getOrNull()
            // Placeholder SSIDs such as "<unknown ssid>" or "0x" are treated as blank, so only a
            // real network name is put into the formatted text.
            val finalNames = if (!ssids.isNullOrBlank() && !ssids.equals("<unknown ssid>", ignoreCase = true) && !ssids.equals("0x")) {
                activity.getString(2131821843, ssids)
            } else {
                // No usable SSID: fall back to checking whether the active network is Wi-Fi
                val isWifi = runCatching {
                    val cm = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    val active = cm?.activeNetwork
                    val caps = if (cm != null && active != null) cm.getNetworkCapabilities(active) else null
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
                }.getOrNull() == true
                // Three outcomes: a named Wi-Fi network, Wi-Fi without a readable name, or the
                // default text when the active network has no Wi-Fi transport or the check failed.
                if (isWifi) activity.getString(2131821842) else names
            }
            statusText.text = finalNames
        }
        val isRunning = LauncherHelper.isReceiverRunning(activity)
        // While a start is pending the switch keeps the user's choice instead of snapping back to
        // the not-yet-running state.
        if (!awaitingResult) {
            ignoreCheckChange = true
            receiveSwitch.setChecked(isRunning)
            ignoreCheckChange = false
        }
        updateStatusText(receiveView, isRunning)

        setupList(receiveView)
        activity.ioExecutor.execute(ShareErrorTask(this, 2))
        // A stopped receiver with a start still pending falls through to the final lines, which
        // show the same starting detail text as a running receiver but skip the dispatch task.
        if (!isRunning) {
            if (!awaitingResult) {
                pendingPath = null
                detailText?.text = activity.getString(2131821807)
                renameBtn?.visibility = View.GONE
                clearPreview(receiveView)
                return
            }
        } else {
            detailText?.text = activity.getString(2131821808)
            renameBtn?.visibility = View.GONE
            val appContext = activity.applicationContext
            activity.ioExecutor.execute(DispatchTask(appContext, 0, this))
            return
        }
        detailText?.text = activity.getString(2131821808)
        renameBtn?.visibility = View.GONE
    }

    /**
     * setupList runs on every call so a replaced RecyclerView gets an adapter even when listeners
     * were already bound.
     */
    fun bindSwitch(rootView: View) {
        setupList(rootView)
        if (listenerBound) {
            return
        }
        val sw = rootView.findViewById<ToggleSwitch?>(2131297508) ?: return
        listenerBound = true
        CheckBoxHelper.setCheckedListener(sw, CheckedChangeListener(this, 1, sw))

        rootView.findViewById<ImageButton?>(R.id.share_receive_copy_button)?.setOnClickListener(FileReceiveClickListener(this, 0))
        rootView.findViewById<View?>(2131296512)?.setOnClickListener(FileReceiveClickListener(this, 1))
    }

    /**
     * Does nothing if rootProvider returns null; the switch state is changed without the change
     * being treated as a user toggle.
     */
    fun setSwitchChecked(checked: Boolean) {
        val rootView = rootProvider() ?: return
        val receiveView = rootView.findViewById<View?>(2131297247) ?: rootView
        ignoreCheckChange = true
        receiveView.findViewById<ToggleSwitch?>(2131297508)?.setChecked(checked)
        ignoreCheckChange = false
    }

    /**
     * A pending start takes priority over the running flag, so the text shows the pending state
     * even when active is false.
     */
    fun updateStatusText(root: View?, active: Boolean) {
        val target = root?.findViewById<TextView?>(2131297828) ?: return
        val activity = host as MainActivity
        val status = if (awaitingResult) activity.getString(2131821839) else {
            if (active) activity.getString(2131821838) else activity.getString(2131821837)
        }
        target.text = status
    }

    /**
     * An adapter is built when either the RecyclerView has none or this controller lost its
     * reference; building one also resets selectedPath and selectedIndex to nothing selected.
     */
    fun setupList(root: View) {
        val recycler = root.findViewById<RecyclerView?>(2131297382) ?: return
        if (recycler.adapter == null || folderAdapter == null) {
            val activity = host as MainActivity
            val adapter = FileListAdapter(activity, JourneyUiCallback(17, this), ViewRefreshAction2(this, 0))
            folderAdapter = adapter
            selectedPath = null
            selectedIndex = -1
            recycler.layoutManager = LinearLayoutManager(activity)
            recycler.overScrollMode = 2
            recycler.adapter = adapter
        }
    }

    /**
     * Same list setup as bindView followed by a background ShareErrorTask, for callers that only
     * hold the lazily provided root.
     */
    fun refreshListDeferred() {
        val rootView = rootProvider() ?: return
        val receiveView = rootView.findViewById<View?>(2131297247) ?: rootView
        setupList(receiveView)
        (host as MainActivity).ioExecutor.execute(ShareErrorTask(this, 2))
    }

    /**
     * Posting to the view queues ShareErrorTask on the UI thread after the current frame's work,
     * unlike the executor path used by bindView.
     */
    fun postRefresh(root: View) {
        val target = root.findViewById<View?>(2131297247) ?: root
        target.post(ShareErrorTask(this, 0))
    }

    /**
     * Shows the loading indicator and hides the image and loading text, so the preview returns to
     * its waiting state with no stale image.
     */
    fun clearPreview(root: View) {
        lastPath = null
        lastThumbnail = null
        root.findViewById<View?>(R.id.share_receive_qr_loading)?.visibility = View.VISIBLE
        root.findViewById<TextView?>(R.id.share_receive_qr_loading_text)?.visibility = View.GONE
        val img = root.findViewById<ImageView?>(R.id.share_receive_qr_image)
        img?.setImageDrawable(null)
        img?.visibility = View.GONE
    }

    /**
     * The filter carries three actions: upload success, state change and start failure. From API
     * 33 the third argument is passed as the receiver export flag, which those releases require
     * for runtime registration.
     */
    fun registerUploadReceiver() {
        if (uploadReceiver != null) {
            return
        }
        uploadReceiver = MultiActionReceiver(4, this)
        val filter = IntentFilter().apply {
            addAction("com.fenvevia.qiangu.launcher.FILE_RECEIVE_UPLOAD_OK")
            addAction("com.fenvevia.qiangu.launcher.FILE_RECEIVE_STATE")
            addAction("com.fenvevia.qiangu.launcher.FILE_RECEIVE_START_FAILED")
        }
        val activity = host as MainActivity
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(uploadReceiver, filter, 4)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(uploadReceiver, filter)
        }
    }

    /**
     * Advances the ticket first so any result still in flight for the old session is ignored, then
     * puts the switch, detail text, copy button, preview and status back to the stopped state.
     */
    fun resetView(rootView: View) {
        advanceRequestId()
        val receiveView = rootView.findViewById<View?>(2131297247) ?: rootView
        ignoreCheckChange = true
        receiveView.findViewById<ToggleSwitch?>(2131297508)?.setChecked(false)
        ignoreCheckChange = false
        pendingPath = null
        val status = receiveView.findViewById<TextView?>(R.id.share_receive_url_text)
        if (status != null) {
            val activity = host as MainActivity
            status.text = activity.getString(2131821807)
        }
        receiveView.findViewById<ImageButton?>(R.id.share_receive_copy_button)?.visibility = View.GONE
        clearPreview(receiveView)
        updateStatusText(receiveView, false)
    }

    /**
     * Handles the outcome of a start request. Success marks the receiver started and refreshes the
     * panel. On failure, if receive is available it retries once when storage permission holds,
     * and otherwise shows a message naming the receive folder and turns the switch off.
     */
    fun refreshAfterReceive(ticket: Int, ok: Boolean) {
        if (ticket != requestId) {
            return
        }
        val rootView = rootProvider()
        val receiveView = rootView?.findViewById<View?>(2131297247) ?: rootView
        // Without a view only the pending flags are cleared, and only if this ticket is still
        // current.
        if (receiveView == null) {
            resetIfCurrent(ticket)
            return
        }
        if (ok) {
            // The ticket is re-checked after each step that calls out of this class, so a newer
            // request that advanced requestId in between wins.
            if (ticket != requestId) {
                return
            }
            (host as MainActivity).fileReceivePending = false
            awaitingResult = false
            LauncherHelper.notifyReceiveStarted(host as MainActivity)
            setSwitchChecked(true)
            val rootView2 = rootProvider()
            if (rootView2 != null) {
                postRefresh(rootView2)
            }
            return
        }
        val activityHost = host as MainActivity
        if (!DialogHelper.isReceiveUnavailable(activityHost) && !DialogHelper.isReceiveDirUnavailable(activityHost)) {
            activityHost.fileReceivePending = true
            // Without storage permission the attempt ends quietly with the switch off and no error
            // dialog.
            if (!wallpaper().checkStoragePermission()) {
                if (ticket != requestId) {
                    return
                }
                awaitingResult = false
                setSwitchChecked(false)
                updateStatusText(receiveView, false)
                return
            }
            if (ticket != requestId) {
                return
            }
            // hasPendingUpload makes a second start attempt here; a non-null result from
            // startReceiver is treated exactly like the success branch above.
            if (hasPendingUpload()) {
                if (ticket != requestId) {
                    return
                }
                activityHost.fileReceivePending = false
                awaitingResult = false
                LauncherHelper.notifyReceiveStarted(activityHost)
                setSwitchChecked(true)
                val rootView2 = rootProvider()
                if (rootView2 != null) {
                    postRefresh(rootView2)
                }
                return
            }
        }
        if (ticket != requestId) {
            return
        }
        activityHost.fileReceivePending = false
        awaitingResult = false
        val msg = activityHost.getString(2131820892)
        // Falls back to the given default path when DialogHelper has nothing configured, and the
        // dialog text describes whichever directory was resolved.
        val cfg = DialogHelper.resolveReceiveDir(activityHost, "/storage/emulated/0/QGZM/Received")
        DialogHelper.showMessage(activityHost, msg, DialogHelper.describeDir(activityHost, cfg))
        setSwitchChecked(false)
        updateStatusText(receiveView, false)
    }

    /**
     * Runs action right away when nothing ties it to the receiver: a directory opened while the
     * panel is hidden, or the panel hidden and the receiver neither running nor pending. Otherwise
     * the receiver is stopped first, after a confirmation when uploads are in progress.
     */
    fun handleOpenAction(rootView: View, isDirectory: Boolean, action: () -> Unit) {
        val panelOpen = rootView.findViewById<View?>(2131297247)?.let { it.visibility == View.VISIBLE } == true
        if (isDirectory && !panelOpen) {
            action()
            return
        }
        val isActive = LauncherHelper.isReceiverRunning(host as MainActivity) || awaitingResult
        if (!panelOpen && !isActive) {
            action()
            return
        }
        // Advancing here invalidates a pending start before any prompt is shown, so its result
        // cannot turn the switch back on.
        advanceRequestId()
        // activeUploads is read once; a count above zero selects the confirmation path.
        val ringBusy = FileReceiveUploadService.activeUploads.get() > 0
        if (ringBusy) {
            // Uploads still running: ask before stopping the receiver
            if (promptShown) {
                return
            }
            promptShown = true
            val activityHost = host as MainActivity
            val dialog = DialogHelper.showConfirmDialog(
                context = activityHost,
                title = activityHost.getString(2131820904),
                message = activityHost.getString(2131820903),
                inputHint = null,
                alertLevel = AlertLevel.WARNING,
                primaryLabel = activityHost.getString(2131820901),
                primaryAction = ActionClickListener(this, 3, action),
                secondaryLabel = activityHost.getString(2131820902),
                focusTarget = CacheLevel(1, this)
            )
            // If no dialog could be created the flag is released and the stop and action run
            // straight away, so the action is not lost.
            if (dialog != null) {
                // The dismiss listener is attached only when a dialog was actually shown.
                dialog.onDismiss = DialogDismissListener4(0, this)
            } else {
                promptShown = false
                finishReceive()
                action()
            }
            return
        }
        if (panelOpen || isActive) {
            finishReceive()
        }
        action()
    }

    /**
     * Stops the receiver, clears stored receive state, then resets the visible panel if a root is
     * available; resetView advances the ticket a second time, which is harmless because only
     * equality is tested.
     */
    fun finishReceive() {
        advanceRequestId()
        val activity = host as MainActivity
        LauncherHelper.stopReceiver(activity)
        DialogHelper.clearReceiveState(activity)
        val rootView2 = rootProvider()
        if (rootView2 != null) {
            resetView(rootView2)
        }
    }

    /**
     * Used when a result arrives with no view to update: the flags are only cleared if no newer
     * request has started.
     */
    fun resetIfCurrent(ticket: Int) {
        if (ticket != requestId) {
            return
        }
        awaitingResult = false
        (host as MainActivity).fileReceivePending = false
    }

    /**
     * Every start or stop calls this, so the pending flags can never outlive the request they
     * belonged to.
     */
    fun advanceRequestId() {
        requestId++
        awaitingResult = false
        (host as MainActivity).fileReceivePending = false
    }

    /**
     * Despite its name this prepares receive state and starts the receiver, reporting success when
     * startReceiver returns a non-null value.
     */
    fun hasPendingUpload(): Boolean {
        val activity = host as MainActivity
        DialogHelper.prepareReceive(activity)
        val current = LauncherHelper.startReceiver(activity)
        return current != null
    }

    fun openWithChooser(uri: Uri, mime: String, includeAll: Boolean): Boolean {
        if (tryOpenFile(uri, mime)) {
            return true
        }
        if (!includeAll && !mime.equals("*/*")) {
            if (tryOpenFile(uri, "*/*")) {
                return true
            }
        }
        val activity = host as MainActivity
        val title = activity.getString(if (includeAll) 2131821823 else 2131821826)
        val base = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // The URI is placed in clipData as well as in data so the read grant flag applies to
            // it when the intent is forwarded.
            clipData = ClipData.newRawUri("", uri)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The grant is given to each resolving package up front, since the chooser's final target
        // is not known in advance.
        grantToResolvers(base, uri)
        val chooser = Intent.createChooser(base, title).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return runCatching {
            activity.startActivity(chooser)
            true
        }.getOrDefault(false)
    }

    /**
     * Returns false without launching when no activity resolves the intent; a launch that throws
     * also yields false.
     */
    fun tryOpenFile(uri: Uri, mime: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            clipData = ClipData.newRawUri("", uri)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val activity = host as MainActivity
        val pm = activity.packageManager
        val handlers = pm.resolveActivity(intent, 0)
        if (handlers == null) {
            return false
        }
        grantToResolvers(intent, uri)
        return runCatching {
            activity.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    /**
     * Query failures yield an empty list and per-package grant failures are ignored, so one bad
     * resolver does not stop grants to the rest.
     */
    fun grantToResolvers(intent: Intent, uri: Uri) {
        val acts = runCatching {
            (host as MainActivity).packageManager.queryIntentActivities(intent, 0)
        }.getOrDefault(emptyList())
        for (item in acts) {
            val pkg = item.activityInfo?.packageName ?: continue
            try {
                (host as MainActivity).grantUriPermission(pkg, uri, 1)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Builds one directory-view intent carrying a documents-provider URI plus several path extras,
     * then launches the best matching file manager by explicit component and finally the implicit
     * intent. Returns true on the first launch that does not throw.
     */
    fun openFolderInExplorer(folder: File, initial: File?): Boolean {
        val normalizedInitial = initial ?: folder
        val displayPath = normalizePath(folder)
        val targetPath = normalizePath(normalizedInitial)
        val activity = host as MainActivity
        val pm = activity.packageManager
        val tried = LinkedHashSet<String>()
        val rawPath = folder.absolutePath.replace('\\', '/')
        // Only paths under primary shared storage map to a relative path; any other folder falls
        // back to the default receive folder. Example: "/storage/emulated/0/QGZM/Received/" gives
        // "QGZM/Received/", trimmed to the document id "primary:QGZM/Received".
        val relative = if (rawPath.startsWith("/storage/emulated/0/")) {
            rawPath.substringAfter("/storage/emulated/0/")
        } else if (rawPath.startsWith("/sdcard/")) {
            rawPath.substringAfter("/sdcard/")
        } else {
            "QGZM/Received"
        }
        val docId = "primary:" + relative.trim('/')
        val documentUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", docId)
        val baseIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(documentUri, DocumentsContract.Document.MIME_TYPE_DIR)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The same display path goes under several extra keys, while file_path holds the
            // initial file, or the folder when none is given.
            putExtra("path", displayPath)
            putExtra("folder_path", displayPath)
            putExtra("file_path", targetPath)
            putExtra("explorer_path", displayPath)
            putExtra("org.openintents.extra.ABSOLUTE_PATH", displayPath)
        }
        val handlers = runCatching {
            pm.queryIntentActivities(baseIntent, 0)
        }.getOrDefault(emptyList())
        // Keep only handlers that look like file managers, ranked with DocumentsUI first
        val candidates = handlers.mapNotNull { info ->
            val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
            val clsName = info.activityInfo?.name ?: return@mapNotNull null
            val label = runCatching { info.loadLabel(pm).toString() }.getOrDefault("")
            val labelLower = label.lowercase(Locale.ROOT)
            val pkgLower = pkg.lowercase(Locale.ROOT)
            // A handler counts as a file manager by package-name keywords or by an exact or
            // partial match on a few localized labels; label loading failures give an empty label,
            // so those handlers are judged by package name alone.
            val isManager = pkgLower.contains("filemanager") ||
                pkgLower.contains("fileexplorer") ||
                pkgLower.contains("documentsui") ||
                label.contains("文件管理") ||
                label.contains("我的文件") ||
                labelLower.contains("file manager") ||
                labelLower == "files" ||
                label.contains("مدير الملفات")
            if (!isManager) return@mapNotNull null
            // Lower scores launch first: 0 for documentsui, 1 for fileexplorer, 2 for filemanager,
            // 3 for matches by label only. sortedBy is stable, so equal scores keep the order the
            // package manager returned.
            val score = when {
                pkgLower.contains("documentsui") -> 0
                pkgLower.contains("fileexplorer") -> 1
                pkgLower.contains("filemanager") -> 2
                else -> 3
            }
            Triple(pkg, clsName, score)
        }
        for (item in candidates.sortedBy { it.third }) {
            val explorer = Intent(baseIntent).apply {
                component = ComponentName(item.first, item.second)
                // Clearing the task means the manager opens fresh at the requested folder instead
                // of resuming an earlier screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            if (tryLaunchIntent(tried, activity, explorer, "目录:${item.first}/${item.second}")) {
                return true
            }
        }
        // Last resort without a component, so the system resolves the handler; it is tried only
        // after every ranked candidate failed.
        val dirIntent = Intent(baseIntent).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        if (tryLaunchIntent(tried, activity, dirIntent, "目录")) {
            return true
        }
        return false
    }

    companion object {
        /**
         * Rewrites the emulated-storage prefix to the /sdcard form and leaves other paths as they
         * are. Example: "/storage/emulated/0/QGZM/Received" becomes "/sdcard/QGZM/Received".
         */
        fun normalizePath(file: File): String {
            val raw = file.absolutePath.replace('\\', '/')
            return if (raw.startsWith("/storage/emulated/0")) {
                "/sdcard" + raw.substringAfter("/storage/emulated/0")
            } else raw
        }

        /**
         * Returns false without launching when the key is already in tried, and false when
         * startActivity throws.
         */
        fun tryLaunchIntent(tried: LinkedHashSet<String>, activity: MainActivity, intent: Intent, label: String): Boolean {
            // Each target is launched at most once
            val key = intent.component?.flattenToString() ?: "${intent.action}:${intent.data}:$label"
            if (!tried.add(key)) return false
            return runCatching { activity.startActivity(intent); true }
                .getOrDefault(false)
        }
    }
}
