/*
 * One `Runnable` covers several unrelated background jobs. The private constructor stores a kind
 * code, one boolean and four untyped slots. Each public constructor fixes the kind and the order
 * in which its arguments fill the slots, and `run()` casts the slots back in that same order, so
 * any change to a constructor has to be made to its branch as well. The boolean means something
 * different for each kind, such as the exclude-launcher flag for kind 0 and the flag passed to
 * `moveToFrontOrLaunch` for kind 4.
 */
package app.pip

import android.content.Context
import app.boot.MainActivityLauncher
import app.boot.NavBarAcBridge
import app.boot.ThemeCallback
import app.launcher.control.LauncherAction
import app.launcher.ui.DispatchRunnable
import app.launcher.ui.ResultCallback
import app.savedstate.HostActivity
import app.update.AppUpdateManager
import app.update.UpdateDialogs
import app.update.UpdateInfo
import app.update.UpdateResult
import app.solvivia.DoorCallback
import app.solvivia.DoorConfig
import app.solvivia.DoorKind
import app.solvivia.SolviViaEngine
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * 合并在一起的几个后台任务，由 taskKind 决定执行哪一个：
 * - 0：加载应用列表，再回到主线程分发结果；
 * - 1、2：处理更新流程的结果；
 * - 3：执行车门自动化规则；
 * - 4：调用 [MainActivityLauncher] 并通过 latch 通知完成；
 * - 其余：调用 [NavBarAcBridge]。
 */
class LauncherTask private constructor(
    private val taskKind: Int,
    private val enabled: Boolean,
    private val primary: Any?,
    private val text: Any?,
    private val target: Any?,
    private val callback: Any?
) : Runnable {

    /**
     * Kind 3 holds the context in `primary`, the rule id in `text`, the expected door kind in
     * `target` and the door config in `callback`.
     */
    constructor(
        ctx: Context,
        ruleId: String,
        expectKind: DoorKind,
        autoDoor: DoorConfig,
        enabled: Boolean
    ) : this(3, enabled, ctx, ruleId, expectKind, autoDoor)

    /**
     * Kind 0; the boolean is passed as the `excludeLauncher` flag of `loadLaunchableApps` and also
     * to the dispatcher.
     */
    constructor(
        activity: HostActivity,
        excludeLauncher: Boolean,
        title: String,
        labelComparator: Comparator<*>?,
        onPicked: LauncherAction
    ) : this(0, excludeLauncher, activity, title, labelComparator, onPicked)

    /**
     * Kind 5 has no branch of its own and runs in `else`. `label` goes into `primary` and `reason`
     * into `text`, and `run()` reads them back from those same slots, so each still reaches its
     * own parameter.
     */
    constructor(
        reason: String,
        label: String,
        defaultValue: ThemeCallback?,
        context: Context,
        keepScreenOn: Boolean
    ) : this(5, keepScreenOn, label, reason, defaultValue, context)

    /**
     * Kind 4 stores the result holder, activity, application context and latch in slot order.
     */
    constructor(
        ok: Ref.BooleanRef,
        activity: MainActivity,
        app: Context,
        intent: Boolean,
        latch: CountDownLatch
    ) : this(4, intent, ok, activity, app, latch)

    /**
     * Kind 1 puts the activity in `primary` and the possibly-null context in `text`.
     */
    constructor(
        enabled: Boolean,
        context: Context?,
        activity: HostActivity,
        file: File,
        stopRecording: UpdateInfo?
    ) : this(1, enabled, activity, context, file, stopRecording)

    /**
     * Kind 2 puts the possibly-null activity in `primary` and the context in `target`.
     */
    constructor(
        ensureRecord: Boolean,
        body: Ref.ObjectRef<*>,
        context: Context?,
        activity: HostActivity?,
        result: Ref.ObjectRef<*>
    ) : this(2, ensureRecord, activity, body, context, result)

    override fun run() {
        when (taskKind) {
            0 -> {
                val activity = primary as HostActivity
                val title = text as String
                val labelComparator = target as Comparator<*>?
                val onPicked = callback as LauncherAction
                // Any failure while loading becomes an empty list, so the main-thread dispatch
                // still happens.
                val apps = runCatching {
                    AppListLoader.loadLaunchableApps(activity, enabled)
                }.getOrElse {
                    kotlin.collections.emptyList<android.content.pm.ResolveInfo>()
                }
                AppListLoader.mainHandler.post(
                    DispatchRunnable(activity, apps, enabled, title, labelComparator, onPicked),
                )
            }

            1 -> {
                val context = text as Context?
                val activity = primary as HostActivity
                val file = target as File
                val stopRecording = callback as UpdateInfo?

                if (enabled) {
                    // When the flag is true, this clears the pending update file and info and the
                    // stored hint version key, then removes the update view; `context` must be
                    // non-null here or `!!` throws.
                    AppUpdateManager.pendingFile = null
                    AppUpdateManager.pendingInfo = null
                    context!!.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        .edit().remove("update_hint_version_code").apply()
                    AppUpdateManager.removeUpdateView(activity)
                } else {
                    AppUpdateManager.pendingFile = file
                    // A null info leaves any earlier pending info in place, while the file is
                    // always replaced.
                    if (stopRecording != null) {
                        AppUpdateManager.pendingInfo = stopRecording
                    }
                    AppUpdateManager.registerHubListener()
                    val finishing = activity.isFinishing
                    // The failure message is shown only while the activity is neither finishing
                    // nor destroyed.
                    if (!finishing && !activity.isDestroyed) {
                        UpdateDialogs.showMessage(activity, activity.getString(R.string.update_msg_install_failed))
                    }
                }
            }

            2 -> {
                val body = text as Ref.ObjectRef<*>
                val result = callback as Ref.ObjectRef<*>

                // The checking flag is cleared before anything else, so it is reset even if a
                // later step throws.
                AppUpdateManager.checking.set(false)

                val context = target as Context?

                if (!enabled && body.element != null) {
                    // Records today's date as yyyy-MM-dd, using `Locale.US` so the digits are
                    // ASCII, and clears the silent-check flag. This happens only when the flag is
                    // false and a body was received.
                    context!!.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString(
                            "update_silent_check_day",
                            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
                        )
                        .apply()
                    AppUpdateManager.silentChecking.set(false)
                }

                val activity = primary as HostActivity?
                AppUpdateManager.removeUpdateView(activity)
                // `context` must be non-null for every kind-2 run, and `result.element` must be an
                // `UpdateResult`, otherwise the `!!` or the cast throws.
                AppUpdateManager.handleResult(
                    context!!, enabled, activity, result.element as UpdateResult,
                )
            }

            3 -> {
                val ctx = primary as Context
                val ruleId = text as String
                val expectKind = target as DoorKind
                val autoDoor = callback as DoorConfig
                // The predicate wraps a `ResultCallback` built from the expected kind, config and
                // flag, and it casts that callback's result to `Boolean`.
                SolviViaEngine.runIfStillValid(
                    ctx,
                    ruleId,
                    { rule -> ResultCallback(expectKind, autoDoor, enabled)(rule) as Boolean },
                    DoorCallback(ruleId, autoDoor, enabled, ctx),
                )
            }

            4 -> {
                val ok = primary as Ref.BooleanRef
                val activity = text as MainActivity
                val app = target as Context
                val latch = callback as CountDownLatch

                // The result is written before `countDown`, so a thread returning from
                // `latch.await()` sees the stored value.
                ok.element = MainActivityLauncher.moveToFrontOrLaunch(
                    activity, app, enabled,
                )
                latch.countDown()
            }

            else -> {
                val reason = text as String
                val label = primary as String
                val context = callback as Context
                NavBarAcBridge.setPowerWhenReady(
                    reason, label,
                    target as ThemeCallback?, context, enabled, 3,
                )
            }
        }
    }
}
