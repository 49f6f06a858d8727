/*
 * Runs one of several unrelated launcher jobs: queue removal, icon and cover loading, popups,
 * settings panels, the pay-days picker, music source resolution and app update download and
 * install. The constructor stores up to four untyped arguments, and run() chooses a branch by kind
 * and casts them to the types that branch expects, so each caller must pass matching types in the
 * matching slots. Several branches do their slow work on whichever thread runs them and then post
 * a second TaskRunnable, ActionLambda, ApkInstallTask or AppInstallResult to the main thread to
 * finish the work there. Branches 1 and 2 form such a pair, as do 12 and 13 through ApkInstallTask
 * and AppInstallResult.
 */
package app.localmusic

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import app.launcher.ui.ActionRunnable
import app.launcher.ui.AlertLevel
import app.launcher.ui.AppIconBinder
import app.launcher.ui.AppUtils
import app.launcher.ui.DeskPanelController
import app.launcher.ui.DialogDismissListener
import app.launcher.ui.HomeCompanyNavigator
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.PackageSelectClickListener
import app.launcher.ui.PromptDialogUtil
import app.launcher.ui.SettingsLambda
import app.launcher.ui.ToastHelper
import app.launcher.ui.UninstallClickListener
import app.launcher.nav.AppListAdapter
import app.launcher.nav.AppViewHolder
import app.launcher.nav.ItemViewHolder
import app.apps.DeviceIdentity
import app.apps.PayPackageAction
import app.apps.PayPackagesResult
import app.callback.ActionDispatcher
import app.update.ApkInstallTask
import app.update.AppUpdateManager
import app.update.ProgressHandle
import app.update.UpdateCallbacks
import app.update.UpdateInfo
import app.update.UpdateListeners
import app.pip.LauncherTask as AppInstallResult
import app.music.CoverMeta
import app.music.AppListAdapter as MusicAppListAdapter
import app.music.MusicAppResolver
import app.music.MusicPlaybackHub
import app.music.MusicPlaybackState
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.BootstrapGate
import app.boot.DeskMediaController
import app.boot.DeskMediaPlaybackSnapshot
import app.boot.LauncherHelper
import app.boot.LauncherPrefs
import app.boot.MediaCoverLoader
import app.music.MusicPlaybackSnapshot
import app.boot.MusicSource
import app.boot.OpenFallbackRef
import app.boot.ScreenUtils
import app.boot.LauncherSystemBars
import app.settings.OverlayTarget
import app.savedstate.HostActivity
import app.launcher.control.TouchFrameLayout
import app.dock.pip.ActionLambda
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

// 按 kind 分派的多用途 Runnable，first..fourth 为各分支所需的参数
class TaskRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val kind: Int,
) : Runnable {

    // 更新确认：activity 仍有效时执行确认回调，否则执行跳过回调
    constructor(activity: HostActivity, info: UpdateInfo) : this(activity, UpdateCallbacks, info, UpdateListeners, 14)

    /**
     * Any argument whose type does not match its branch fails the cast with ClassCastException.
     * Every kind not listed, including 15, falls into the cover-cache branch at the end.
     */
    override fun run() {
        when (kind) {
            // Removes a track for a thread waiting on the latch. removed reports whether the
            // removal ran, which it does only when service is still the live instance.
            0 -> {
                val service = first as LocalMusicPlaybackService
                val track = second as LocalMusicTrack
                val removed = third as AtomicBoolean
                val latch = fourth as CountDownLatch
                try {
                    if (LocalMusicPlaybackService.instance === service) {
                        LocalMusicPlaybackService.removeTrackFromQueue(service, track)
                        removed.set(true)
                    }
                } finally {
                    // countDown sits in finally, so a waiting thread is released even if removal
                    // throws or is skipped.
                    latch.countDown()
                }
            }
            // Loads an app icon on the current thread, then hands the result to kind 2 on the main
            // looper. fourth carries the slot tag and moves into the third slot of the new task.
            1 -> {
                val binder = first as AppIconBinder
                val loader = second as () -> Drawable
                val imageView = third as ImageView
                if (binder.isActive()) {
                    // A loader that throws gives null, and kind 2 then sets a null drawable on the
                    // view.
                    val drawable = runCatching { loader() }.getOrNull()
                    // The argument order is rearranged here so that kind 2 reads the view from
                    // second, the tag from third and the drawable from fourth.
                    Handler(Looper.getMainLooper()).post(TaskRunnable(binder, imageView, fourth as String?, drawable, 2))
                }
            }
            2 -> {
                // Main-thread half of kind 1. The drawable is applied only if the binder is still
                // active, the view is attached and its tag still equals the tag captured at load
                // time.
                val full = fourth as Drawable?
                val binder = first as AppIconBinder
                val holder = second as ImageView
                // UI 回主线程后再检查，避免列表关闭后仍更新已隐藏 holder
                if (!binder.isActive() || !holder.isAttachedToWindow) return
                val appId = third
                // itemView 可复用：回主线程时若已绑定到别的包，丢弃过期位图
                if (holder.tag != appId) return
                // A failure inside setImageDrawable is logged and swallowed, so one bad icon
                // cannot break the list.
                kotlin.runCatching { holder.setImageDrawable(full) }
                    .onFailure { Log.e("BydAppList", "setImageDrawable failed slot=$appId", it) }
            }
            // Shows a popup for a live activity. onShown runs only after showPopup reports
            // success. onFailed may be null, and it runs when the activity is finishing or
            // destroyed or the popup could not be shown.
            3 -> {
                val activity = first as HostActivity
                val onShown = third as () -> Unit
                val popup = fourth as PopupWindow
                val onFailed = second as (() -> Unit)?

                if (activity.isFinishing || activity.isDestroyed) {
                    onFailed?.invoke()
                    return
                }
                // The onShown callback is required, but onFailed is optional, so only the failure
                // callback is null-checked.
                if (PromptDialogUtil.showPopup(activity, popup)) {
                    onShown()
                } else onFailed?.invoke()

            }
            // Shows a full-screen popup anchored at the top-left corner of the fallback anchor or
            // of the window's decor view.
            4 -> {
                val touchRoot = fourth as View
                val content = first as HostActivity
                val popup = second as PopupWindow
                val container = third as TouchFrameLayout
                if (content.isFinishing || content.isDestroyed) return
                // The anchor is the stored fallback view if there is one, otherwise the decor
                // view. If neither exists the branch does nothing.
                val anchor = OpenFallbackRef.anchorView() ?: content.window?.decorView ?: return
                if (!anchor.isAttachedToWindow) return
                // Errors from showAtLocation are swallowed. A throw there also skips the alpha and
                // scale reset below.
                runCatching {
                    popup.showAtLocation(anchor, Gravity.TOP or Gravity.START, 0, 0)
                    // The container and touch root are set to full opacity and unit scale, so the
                    // popup content is fully shown at full size.
                    container.alpha = 1f
                    touchRoot.alpha = 1f
                    touchRoot.scaleX = 1f
                    touchRoot.scaleY = 1f
                    container.requestFocus()
                }
            }
            // Delayed page fill for the settings panel. content runs only if, when this task runs,
            // the activity is active, the same root is shown and both the shown and target page
            // equal overlayType.
            5 -> {
                val panel = first as HubSettingsPanel
                val anchor = second as View
                val overlayType = third as OverlayTarget
                val content = fourth as () -> Unit

                // All five checks must hold. Switching pages or closing the panel after this was
                // posted makes the stale fill a no-op.
                if (panel.activity.isUiActive() && panel.activeRoot === anchor &&
                    panel.shownPage === overlayType && panel.targetPage === overlayType && panel.isPanelVisible()
                ) {
                    content.invoke()
                }
            }
            // Passes the root, the language panel and an optional view to attachPanel. fourth may
            // be null.
            6 -> {
                val panel = first as HubSettingsPanel
                val root = second as View
                val langPanel = third as FrameLayout
                panel.attachPanel(root, langPanel, fourth as View?)
            }
            // Handles the answer to a pay packages request. A null result skips straight to the
            // shared tail, which shows the caller's message and restores the rail.
            7 -> {
                val m = first as HubSettingsPanel
                var message = third as String
                val railView = fourth as View
                val activity = m.activity
                // Nothing runs for an inactive activity. payPackagesRequest is left as it is and
                // the rail is not restored.
                if (!activity.isUiActive()) return
                // result is a PayPackagesResult or null. A null result takes the shared tail below
                // with the message passed in third.
                val result = second as PayPackagesResult?
                if (result != null) {
                    val stringData2: SharedPreferences = LauncherPrefs.get(activity)
                    DeviceIdentity.migrate(stringData2)
                    // Pay must be switched on, with a default of false, and not hidden, with a
                    // default of true. Otherwise the code falls through and the toast becomes
                    // pay_not_enabled.
                    if (stringData2.getBoolean(DeviceIdentity.payEnabledKey(), false) &&
                        stringData2.getBoolean(DeviceIdentity.payVisibleKey(), true)
                    ) {
                        // Each of the four checks below clears the pending request, shows its own
                        // toast and returns without restoring the rail.
                        if (!result.fetched) {
                            m.payPackagesRequest = null
                            ToastHelper.showResource(activity, false, R.string.pay_packages_fetch_failed)
                            return
                        }
                        if (!result.valid) {
                            m.payPackagesRequest = null
                            ToastHelper.showResource(activity, false, R.string.pay_packages_invalid_result)
                            return
                        }
                        val stock = result.packages
                        if (stock.isEmpty()) {
                            m.payPackagesRequest = null
                            ToastHelper.showResource(activity, false, R.string.pay_packages_empty)
                            return
                        }
                        if (result.expiries.isEmpty()) {
                            m.payPackagesRequest = null
                            ToastHelper.showResource(activity, false, R.string.pay_packages_no_expire)
                            return
                        }
                        // 确认所选档位
                        val pickedDays = PayPackageAction(m, railView, result, 4)
                        // 对话框关闭时执行
                        val dismissPanel = SettingsLambda(19, m)
                        val dialogCtx = activity
                        if (stock.isEmpty()) return
                        val dialogView =
                            LayoutInflater.from(dialogCtx).inflate(R.layout.dialog_pay_days_select, null, false)
                        val rowContainer = dialogView.findViewById<LinearLayout>(R.id.continer) ?: return
                        val tvBalance = dialogView.findViewById<TextView>(R.id.pay_days_balance)

                        // 屏幕较短且档位多于 3 个时纵向排列;
                        // 否则使用横向一行 + 权重等分
                        val screenSize = ScreenUtils.screenSize(dialogCtx)
                        // For example, a shorter side of 720 with 4 packages gives a vertical
                        // layout. A shorter side of 720 with 3 packages, or 1200 with 5 packages,
                        // gives a horizontal layout.
                        rowContainer.orientation =
                            if (minOf(screenSize.first, screenSize.second) < 900 && stock.size > 3)
                                LinearLayout.VERTICAL
                            else
                                LinearLayout.HORIZONTAL
                        // 默认选中第一个剩余天数 > 0 的档位
                        val firstActive = stock.indexOfFirst { pkg -> pkg.remainingDays > 0 }.takeIf { idx -> idx >= 0 }
                        // 没有这样的档位时，退回到最后一个剩余 ≥ 360 天的档位，再退回到剩余天数最多的档位
                        val selectedIndex: Int = if (firstActive == null) {
                            // For example, remainingDays of [-3, 0, -10] has no value above 0 and
                            // none at or above 360. The maximum loop then picks index 1, because a
                            // strict less-than keeps the first of any equal maxima.
                            var lastExpired: Int? = stock.indexOfLast { pkg -> pkg.remainingDays >= 360 }
                                .takeIf { idx -> idx >= 0 }
                            if (lastExpired == null) {
                                var maxIdx: Int? = null
                                if (stock.isNotEmpty()) {
                                    var bi = 0
                                    var bv = stock[0].remainingDays
                                    for (i2 in 1 until stock.size) {
                                        if (bv < stock[i2].remainingDays) {
                                            bv = stock[i2].remainingDays; bi = i2
                                        }
                                    }
                                    maxIdx = bi
                                }
                                lastExpired = maxIdx
                            }
                            lastExpired ?: 0
                        } else firstActive

                        val halfGap = dialogCtx.resources.getDimensionPixelSize(R.dimen.pay_days_item_gap)
                        val li = LayoutInflater.from(dialogCtx)
                        val dm2 = dialogCtx.resources.displayMetrics

                        val colorCyan = ContextCompat.getColor(dialogCtx, R.color.cyan_day_expired)
                        val colorPanel = ContextCompat.getColor(dialogCtx, R.color.panel)

                        // 对话框宽度 = 屏幕宽度 × 占比(280~640dp 夹取)
                        val screenSize2 = ScreenUtils.screenSize(dialogCtx)
                        // The dialog takes 0.88 of the screen width when the shorter side is below
                        // 900, otherwise 0.5. For example, a width of 1080 with a shorter side of
                        // 720 gives 950.
                        val twGadget =
                            (dm2.widthPixels * if (minOf(screenSize2.first, screenSize2.second) < 900) 0.88f else 0.5f).toInt()
                        val tdpEtc = dm2.density
                        // For example, 950 with density 2 is clamped to the range 560..1280 and
                        // stays 950. A width of 2560 at 0.5 gives 1280, and with density 1.5 that
                        // is clamped down to 960.
                        val calcenlif = twGadget.coerceIn(
                            (280 * tdpEtc).toInt(),
                            (640 * tdpEtc).toInt()
                        )

                        val selected = Ref.IntRef()
                        // stock is non-empty at this point, so the range 0..lastIndex is valid.
                        // selected is a shared box that the click listeners, the confirm listener
                        // and updatePayDaysSelection all read and write.
                        selected.element = selectedIndex.coerceIn(0, stock.lastIndex)
                        // confirmed is shared by the confirm listener and the dismiss listener, so
                        // dismiss can tell a confirmed close from a cancelled one.
                        val confirmed = Ref.BooleanRef()
                        // The listeners receive this list while it is still being filled. Because
                        // clicks come only after the loop ends, each listener sees every item.
                        val items = ArrayList<View>(stock.size)
                        stock.forEachIndexed { i, pkg ->
                            val item = li.inflate(R.layout.layout_pay_days_item, rowContainer, false)
                            val tvMonths = item.findViewById<TextView>(R.id.pay_days_days)
                            val tvDesc = item.findViewById<TextView>(R.id.pay_days_desc)
                            val tvPrice = item.findViewById<TextView>(R.id.pay_days_price)

                            tvMonths?.text = pkg.title
                            // A package with zero or negative remaining days shows the expired
                            // text, and any other package shows its remaining day count.
                            tvDesc?.text = if (pkg.remainingDays <= 0) dialogCtx.getString(R.string.days_expired) else dialogCtx.getString(
                                    R.string.days_remaining, pkg.remainingDays)

                            // Only the first selected package starts with its price visible. Later
                            // changes are left to the selection helpers.
                            tvPrice?.visibility = if (i == selectedIndex) View.VISIBLE else View.GONE

                            // A horizontal row uses width 0 with weight 1, so the items share the
                            // width equally. A vertical column uses full width.
                            val lp: LinearLayout.LayoutParams =
                                if (rowContainer.orientation == LinearLayout.HORIZONTAL)
                                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                                        if (i > 0) marginStart = halfGap
                                    }
                                else
                                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                        // A vertical item gets only half the gap above it, with
                                        // integer division, so a gap of 15 gives 7.
                                        if (i > 0) topMargin = halfGap / 2
                                    }
                            item.layoutParams = lp

                            // Each listener gets its own index i and the shared selection state,
                            // so a click can move the selection and restyle every item.
                            item.setOnClickListener(
                                PackageSelectClickListener(
                                    selected, i,
                                    stock,
                                    tvBalance, m, items,
                                    colorCyan,
                                    colorPanel
                                )
                            )
                            items.add(item)
                            rowContainer.addView(item)
                        }

                        // 按初始选中档位刷新各档位样式与余额提示
                        HubSettingsPanel.updatePayDaysSelection(stock, selected, tvBalance, m, items, colorCyan, colorPanel)

                        // The confirm listener works from confirmed, pickedDays, the package list
                        // and the current selection. The width is the clamped value from above.
                        val helper = PromptDialogUtil.showDialog(
                            dialogCtx,
                            contentView = dialogView,
                            level = AlertLevel.NONE,
                            title = dialogCtx.getString(R.string.select_pay_days),
                            onConfirm = UninstallClickListener(confirmed, pickedDays, stock, selected, 2),
                            cancelText = dialogCtx.getString(R.string.cancel),
                            width = calcenlif,
                        )
                        if (helper != null) {
                            // If showDialog returns null, no dismiss hook is attached, and
                            // dismissPanel never runs from this dialog.
                            helper.onDismiss = DialogDismissListener(confirmed, { dismissPanel() }, 2)
                        }
                        // The return after showing the dialog skips the shared tail, so the rail
                        // is restored only through the dialog's own callbacks.
                        return
                    }
                }
                // This is the shared tail for a null result or for pay that is disabled or hidden.
                // It clears the request, shows a toast and restores the rail.
                m.payPackagesRequest = null
                if (result != null) {
                    // A non-null result that reaches this point means pay is off or hidden, so the
                    // caller's message is replaced.
                    message = activity.getString(R.string.pay_not_enabled)
                }
                ToastHelper.show(activity, message, false)
                m.restoreRail(railView)
            }
            // Loads a drawable on the current thread and posts it to the UI together with the view
            // and slot tag. A loader that throws gives null.
            8 -> {
                val controller = first as DeskPanelController
                val luau = second as () -> Drawable
                val iv = third as ImageView
                val slotTag = fourth
                val fallbackDraw = runCatching { luau() }.getOrNull()
                controller.activity.postToUi(
                    ActionLambda(iv, slotTag as String, fallbackDraw, 15),
                )
            }
            // Resolves which music source the desk should show. The callback runs only for the
            // sources with ordinal 0 or 1.
            9 -> {
                val updateFb = first as (() -> Boolean)?
                val appCtx = second as Context
                val deskMc = third as DeskMediaController
                // The check function may be null, and a null check counts as permission to
                // continue.
                val cb = fourth as (DeskMediaController, MusicSource, Context) -> Unit

                if (updateFb == null || updateFb()) {
                    val activeMusic = MusicAppResolver.isConnected(appCtx)
                    MusicPlaybackHub.init(appCtx)
                    if (activeMusic) {
                        // Errors from refresh are swallowed, so a failed refresh still lets
                        // resolution go on with the current state.
                        try {
                            MusicAppResolver.refresh(appCtx)
                        } catch (t: Throwable) {
                        }
                    }
                    val stockSnap = deskMc.snapshot()
                    val basicUi = deskMc.isActive()
                    // The lock keeps the promotion below and the five-field read consistent with
                    // other writers that hold the same lock.
                    val coverMeta = synchronized(MusicPlaybackState.lock) {
                        val cur = MusicPlaybackState.pendingPlaying
                        // A pending playing value older than 4000 ms is cleared. It moves into
                        // playing only if playing is still unset. For example, with pendingSince
                        // at 10000 and now at 14500, the gap is 4500, so the value is promoted.
                        if (cur != null &&
                            SystemClock.elapsedRealtime() - MusicPlaybackState.pendingSince > 4000L) {
                            MusicPlaybackState.pendingPlaying = null
                            MusicPlaybackState.pendingSince = 0L
                            if (MusicPlaybackState.playing == null) MusicPlaybackState.playing = cur
                        }
                        CoverMeta(MusicPlaybackState.title, MusicPlaybackState.artist, MusicPlaybackState.album,
                                  MusicPlaybackState.packageName, MusicPlaybackState.playing)
                    }
                    // The source comes from the hub's current source, or else from the last stored
                    // source name. A stored name that is not a valid enum constant becomes null.
                    val musicHubSrc =
                        MusicPlaybackHub.current?.source
                            ?: appCtx.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                                .getString("music_last_source", null)
                                ?.let { kotlin.runCatching { MusicSource.valueOf(it) }.getOrNull() }
                    val source = LauncherHelper.resolveSource(stockSnap, activeMusic, coverMeta,
                        appCtx, basicUi, musicHubSrc)
                    when (source.ordinal) {
                        0, 1 -> cb(deskMc, source, appCtx)
                    }
                }
            }
            // Loads an app icon for the music app list and posts it to the main handler wrapped in
            // ActionRunnable kind 3.
            10 -> {
                val adapter = first as MusicAppListAdapter
                val info = second as ResolveInfo
                val holder = third as ItemViewHolder
                val appId = fourth as String
                val nav = adapter.host as HomeCompanyNavigator
                // loadIcon runs on the thread that runs this task. Only applying the icon is
                // posted.
                val icon = AppUtils.loadIcon(nav.activity, info)
                nav.activity.mainHandler.post(ActionRunnable(3, ActionLambda(holder, appId, icon, 22)))
            }
            // This does the same icon work as kind 10 for the launcher app list, but posts
            // straight through postToUi without an ActionRunnable wrapper.
            11 -> {
                val adapter = first as AppListAdapter
                val info = second as ResolveInfo
                val holder = third as ItemViewHolder
                val appId = fourth as String
                val nav = adapter.activity
                val icon = AppUtils.loadIcon(nav, info)
                nav.postToUi(ActionLambda(holder, appId, icon, 22))
            }
            // Downloads an update and hands the outcome to ApkInstallTask on the update manager's
            // main handler. Progress reaches listener through ActionDispatcher kind 24.
            12 -> {
                val context = first as Context
                val update = second as UpdateInfo
                val listener = third as ProgressHandle
                val activity = fourth as HostActivity
                // A failed download is logged and becomes null, so ApkInstallTask is still posted
                // and receives null in place of a result.
                val downloaded = runCatching {
                    LauncherSystemBars.download(context, update.downloadUrl, ActionDispatcher(24, listener))
                }.getOrElse {
                    Log.w("AppUpdateManager", "download failed", it)
                    null
                }
                AppUpdateManager.mainHandler.post(ApkInstallTask(activity, update, downloaded))
            }
            // Installs a downloaded APK and posts the true or false outcome to AppInstallResult on
            // the main handler, together with the file and the update from fourth.
            13 -> {
                val context = first as Context
                val file = second as File
                val activity = third as HostActivity
                val installed = kotlin.run installApk@{
                    // A missing file or a zero-length file fails at once, without trying either
                    // install path.
                    if (!file.isFile || file.length() <= 0L) return@installApk false
                    val app = context.applicationContext
                    // 仅当安装包属于本应用时才静默安装（同包名更新由系统校验签名一致），否则交给系统安装界面
                    val archivePackage = runCatching {
                        // If the archive cannot be parsed, the package name is null. That never
                        // equals our package, so the system installer is used.
                        app.packageManager.getPackageArchiveInfo(file.absolutePath, 0)?.packageName
                    }.getOrNull()
                    if (BootstrapGate.isAdbReady(app) && archivePackage == app.packageName) {
                        val path = file.absolutePath
                        // 路径用单引号包裹，内部单引号转义为 '\''
                        val cmd = "pm install -r " + ("'" + path.replace("'", "'\\''") + "'")
                        val wireless = BootstrapGate.isAdbReady(app)
                        // The connect timeout is 5000 ms when a connection already exists,
                        // otherwise 20000 ms when ADB is ready and 90000 ms if not. The command
                        // itself gets 120000 ms.
                        val tcpTimeout =
                            if (AdbExecutor.isConnected(AdbKeyProvider.get())) 5_000L else if (wireless) 20_000L else 90_000L
                        val exec = AdbExecutor.execute(AdbKeyProvider.get(), tcpTimeout, 120_000L, app.filesDir, listOf(cmd))
                        val log = exec.getOrNull().orEmpty()
                        // The install counts as done only when the call succeeded and its output
                        // contains Success, in any case. Any other outcome falls through to the
                        // system installer.
                        if (exec.isSuccess && log.contains("Success", ignoreCase = true)) {
                            Log.i("AppUpdateInstaller", "adb install ok")
                            // A failed delete is only logged. The install still reports true.
                            if (file.isFile && !file.delete()) {
                                Log.w("AppUpdateDownloader", "delete apk failed: " + file.absolutePath)
                            }
                            return@installApk true
                        }
                        val err = exec.exceptionOrNull()?.message
                        Log.w("AppUpdateInstaller", "adb install failed log=$log err=$err")
                    }
                    // 回退到系统安装界面
                    val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
                    // The content URI uses the authority packageName plus .fileprovider, so a
                    // matching FileProvider must be declared.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // NEW_TASK is needed because the activity is started from the application
                        // context rather than from an activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // If no activity can handle the intent, or if starting it throws, the result
                    // is false.
                    runCatching {
                        app.startActivity(intent)
                        true
                    }.getOrDefault(false)
                }
                AppUpdateManager.mainHandler.post(AppInstallResult(installed, context, activity, file, fourth as UpdateInfo))
            }
            // Update confirmation built by the secondary constructor. onInstall gets the activity
            // and the update info only while the activity is alive.
            14 -> {
                val activity = first as HostActivity
                val onInstall = second as (HostActivity, UpdateInfo) -> Unit
                val update = third as UpdateInfo
                // For a finishing or destroyed activity, the optional skip callback in fourth runs
                // instead, and it may be null.
                if (activity.isFinishing || activity.isDestroyed) {
                    (fourth as (() -> Unit)?)?.invoke()
                    return
                }
                onInstall(activity, update)
            }
            else -> {
                // Applies a loaded cover bitmap. key identifies the track the load was started
                // for, and snap is the playback snapshot at that time.
                val key = first as String
                val bmp = second as Bitmap?
                val ctx = third as Context
                val snap = fourth as DeskMediaPlaybackSnapshot
                // 仅当 key 仍是当前请求的曲目时才写入缓存封面
                if (MediaCoverLoader.pendingKey == key) MediaCoverLoader.pendingKey = ""
                // The bitmap is used only if it exists and key still matches the cache key built
                // from the snapshot's file and artist names, so a stale load for an earlier track
                // is dropped.
                if (bmp != null && key.isNotEmpty() && MediaCoverLoader.buildCacheKey(snap.fileName, snap.artistName) == key) {
                    // The loaded bitmap is cached only when no media session supplies a cover,
                    // since that takes precedence.
                    if (MediaCoverLoader.findBestArt(ctx, snap) == null) {
                        // Key and bitmap are stored together, so the cached bitmap always belongs
                        // to cachedKey.
                        if (key.isNotEmpty()) { MediaCoverLoader.cachedKey = key; MediaCoverLoader.cachedBitmap = bmp }
                        // Asks the hub to refresh so the new cached cover can be shown.
                        MusicPlaybackHub.requestUpdate(false, false)
                    }
                }
            }
        }
    }
}
