/*
 * Loads the rows of the navigation-app picker in two stages, both of this Runnable type. The
 * main-thread stage (kind 0) first checks that its request id and dialog are still current in
 * NavAppPicker. If so, it fills the adapter from the cached snapshot, or queues the background
 * stage (kind 1) when the snapshot has no apps. The background stage rebuilds the snapshot and
 * makes rows from it. It then posts a DispatchTask to the main handler with the same request id,
 * dialog and adapter.
 */
package app.launcher.nav

import app.launcher.control.MainThreadTask
import app.launcher.task.DispatchTask
import app.launcher.ui.AppDialog
import app.launcher.ui.AppEntry
import app.launcher.ui.AppListAdapter
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * [AppListTask] Runnable：
 * - kind 0（主线程）：`pickerRequestId/pickerDialog/activity` 仍有效时取快照（过期则退到 `cachedSnapshot`）；
 *   有应用就 `buildAppList` 填入 adapter，否则把 kind 1 交给 [NavAppCache.executor]。
 * - kind 1（后台线程）：`refreshSnapshot` → `buildAppList` → 通过 [DispatchTask] 投递回 [NavAppPicker.mainHandler]。
 */
class AppListTask private constructor(
    private val kind: Int,
    private val requestId: Int,
    private val dialog: AppDialog?,
    private val activity: HostActivity,
    private val adapter: AppListAdapter,
) : Runnable {

    /**
     * Builds the main-thread stage. The two public constructors differ only in parameter order, so
     * passing the activity first selects the background stage instead.
     */
    constructor(
        requestId: Int,
        dialog: AppDialog?,
        activity: MainActivity,
        adapter: AppListAdapter,
    ) : this(0, requestId, dialog, activity, adapter)

    constructor(
        activity: MainActivity,
        requestId: Int,
        dialog: AppDialog?,
        adapter: AppListAdapter,
    ) : this(1, requestId, dialog, activity, adapter)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = activity
                val requestId = requestId
                val dialog = dialog
                val adapter = adapter
                // True when this task is out of date: for example, it was made with id 3 and the
                // picker was reopened so pickerRequestId is now 4, or the dialog was replaced, or
                // the activity is going away. In that case the task does nothing.
                val needsFreshList = requestId != NavAppPicker.pickerRequestId ||
                    NavAppPicker.pickerDialog !== dialog ||
                    activity.isFinishing ||
                    activity.isDestroyed
                if (!needsFreshList) {
                    // getSnapshot returns null when the snapshot is 45 s old or more, and the
                    // fallback then uses that older cachedSnapshot anyway.
                    var snapshot = NavAppCache.getSnapshot(activity)
                    if (snapshot == null) {
                        snapshot = NavAppCache.cachedSnapshot
                    }
                    val apps = snapshot?.apps
                    if (apps == null || apps.isEmpty()) {
                        // No apps are cached yet, so the refresh runs on the single worker thread
                        // and its result comes back through DispatchTask.
                        val worker = AppListTask(activity as MainActivity, requestId, dialog, adapter)
                        NavAppCache.executor.execute(worker)
                    } else if (requestId == NavAppPicker.pickerRequestId && NavAppPicker.pickerDialog === dialog) {
                        val list = NavAppPicker.buildAppList(activity as MainActivity, apps)
                        // Each row holds an icon, but the adapter entries keep only the
                        // ResolveInfo and the label.
                        adapter.items = list.mapTo(ArrayList()) { AppEntry(it.info, it.label) }
                        adapter.notifyDataSetChanged()
                        val service = MainThreadTask(activity, 18)
                        NavAppCache.executor.execute(service)
                    }
                }
                return
            }
            else -> {
                val appContext = activity.applicationContext
                // Any failure in the refresh is swallowed and gives an empty list, so a result is
                // still posted to the main thread.
                val apps = try {
                    NavAppCache.refreshSnapshot(appContext).apps
                } catch (throwable: Throwable) {
                    emptyList()
                }
                val mainActivity = activity as MainActivity
                val list = NavAppPicker.buildAppList(mainActivity, apps)
                NavAppPicker.mainHandler.post(DispatchTask(requestId, dialog, mainActivity, list, adapter, 13))
                return
            }
        }
    }
}
