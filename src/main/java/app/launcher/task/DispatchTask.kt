/*
 * Runs one of many small jobs, chosen by the integer kind, using six untyped fields whose meaning
 * depends on that kind. Kinds that do blocking work (importing sounds, loading icons or covers,
 * checking orders, sorting tracks) hand their result to a follow-up runnable posted to the owning
 * activity or handler. Several of those follow-ups are DispatchTask again: 0 posts 1, 3 posts 2
 * and 10 posts 11. UI-side kinds mostly compare generation with the owner's current request
 * counter and check that the host is still alive before touching views, so results from superseded
 * requests are dropped. The constructors differ only in how they map their parameters onto the
 * same fields.
 */
package app.launcher.task

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.apps.HeartbeatManager
import app.apps.LicenseManager
import app.apps.PayCreateResult
import app.apps.PayPackage
import app.boot.AdbStateNotifier
import app.boot.FileLoadAction
import app.boot.NavBarAcBridge
import app.cynetor.CyneTorPanel
import app.cynetor.CyneTorScreen
import app.launcher.nav.NavAppPicker
import app.launcher.ui.AppDialog
import app.launcher.ui.AppEntry
import app.launcher.ui.AppListAdapter
import app.launcher.ui.AppPickerRow
import app.launcher.ui.CommandRunnable
import app.launcher.ui.DesktopStatusTask
import app.launcher.ui.DialogHelper
import app.launcher.ui.HomeCompanyNavigator
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.ToastHelper
import app.localmusic.ActivityTask
import app.localmusic.DeferredAction
import app.localmusic.DeferredUiAction
import app.localmusic.LauncherTask2
import app.localmusic.LocalMusicTrack
import app.localmusic.SectionUpdateRunnable
import app.localmusic.SortOrder
import app.localmusic.SyncFailureRunnable
import app.localmusic.TrackSectionUtils
import app.localmusic.UserStateStore
import app.music.CoverArtCache
import app.pip.LaunchFailure
import app.pip.PipSurfaceController
import app.savedstate.HostActivity
import app.tasks.ui.UiActionRunnable
import com.fenvevia.qiangu.launcher.ac.AcStateSnapshot
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

// Runnable shared by several callers; [kind] selects the job run() performs and how the
// untyped fields are read.
class DispatchTask : Runnable {
    /**
     * Selects the branch in run(). A value with no branch of its own, such as the 16 set by the AC
     * snapshot constructor, falls to the else branch.
     */
    @JvmField val kind: Int
    /**
     * Usually the object that owns the job, such as a panel, controller, activity or navigator. In
     * kind 7 it is a supplier, and in kind 15 the result holder.
     */
    @JvmField val target: Any?
    @JvmField val argument: Any?
    @JvmField val payload: Any?
    @JvmField val extra: Any?
    @JvmField val generation: Int

    constructor(
        tgt: Any?, arg: Any?, pay: Any?, gen: Int, root: View, kd: Int
    ) {
        target = tgt
        argument = arg
        payload = pay
        generation = gen
        extra = root
        kind = kd
    }

    /**
     * Used when posting the import result back for kinds 1 and 2. The GearState becomes argument,
     * the import result becomes payload and the root view becomes extra.
     */
    constructor(gen: Int, tgt: Any?, pay: Any?, slot: GearState?, root: View?, kd: Int) {
        kind = kd
        generation = gen
        target = tgt
        payload = pay
        argument = slot
        extra = root
    }

    constructor(gen: Int, tgt: Any?, arg: Any?, pay: Any?, ext: Any?, kd: Int) {
        kind = kd
        generation = gen
        target = tgt
        argument = arg
        payload = pay
        extra = ext
    }

    /**
     * Unlike the other general constructors, the first parameter is stored as target and the Int
     * second parameter as generation.
     */
    constructor(
        gen: Any?, tgt: Int, arg: Any?, pay: Any?, ext: Any?, kd: Int
    ) {
        kind = kd
        generation = tgt
        target = gen
        argument = arg
        payload = pay
        extra = ext
    }

    /**
     * Builds the AC snapshot job, which reaches the else branch of run(). The AtomicBoolean is
     * shared so the boot reset happens only once across tasks that hold it.
     */
    constructor(gen: Int, snapshot: AcStateSnapshot, source: String, powerPosted: AtomicBoolean) {
        target = NavBarAcBridge
        generation = gen
        argument = snapshot
        payload = source
        extra = powerPosted
        kind = 16
    }

    /**
     * Built by kind 10 to show its QR bitmap on the UI thread. The generation of kind 10 is not
     * carried over; a fixed colour replaces it.
     */
    constructor(panel: HubSettingsPanel, cover: Bitmap?, imageView: ImageView?, label: TextView?) {
        kind = 11
        target = panel
        argument = cover
        payload = imageView
        extra = label
        // text colour applied when no bitmap is available
        generation = -4959479
    }

    /**
     * The fourth string parameter is not stored anywhere; key becomes extra and is later used to
     * find the waiting callbacks.
     */
    constructor(ctx: Context?, arg: String?, pay: String?, unused: String?, gen: Int, key: String) {
        kind = 12
        target = ctx
        argument = arg
        payload = pay
        generation = gen
        extra = key
    }

    constructor(
        tgt: Any?, arg: Any?, pay: Any?, ext: Any?, gen: Int, kd: Int
    ) {
        kind = kd
        target = tgt
        argument = arg
        payload = pay
        extra = ext
        generation = gen
    }

    /**
     * The latch lets a waiting thread block until the block has run. The error reference receives
     * anything thrown, and generation is fixed at 1 for AdbStateNotifier.prepare.
     */
    constructor(tgt: AtomicReference<Any?>, arg: FileLoadAction?, pay: AtomicReference<Throwable?>?, ext: CountDownLatch?) {
        kind = 15
        generation = 1
        target = tgt
        argument = arg
        payload = pay
        extra = ext
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // The blocking flag stays set while the block runs and is cleared before the latch is
            // released. The waiter therefore sees the flag false once it resumes, whether the
            // block returned or threw.
            15 -> {
                val result = target as AtomicReference<Any?>
                val block = argument as () -> Any?
                val error = payload as AtomicReference<Throwable>
                val latch = extra as CountDownLatch
                AdbStateNotifier.blockingFlag.set(true)
                try {
                    AdbStateNotifier.prepare(generation)
                    result.set(block.invoke())
                } catch (th: Throwable) {
                    try {
                        error.set(th)
                    } catch (th: Throwable) {
                        AdbStateNotifier.blockingFlag.set(false)
                        latch.countDown()
                        throw th
                    }
                }
                AdbStateNotifier.blockingFlag.set(false)
                latch.countDown()
            }

            // Consumes a pending picture-in-picture launch, but only if the controller is alive,
            // this task's generation is the latest requestId and no launch is already in progress.
            14 -> {
                val controller = target as PipSurfaceController
                if (!controller.destroyed.get() &&
                    generation == controller.requestId.get() &&
                    !controller.launching.get()
                ) {
                    // The pending package is read and cleared in one step, so a second task with
                    // the same requestId finds nothing to launch.
                    val capturedPackage = controller.pendingPackage
                    controller.pendingPackage = null
                    if (capturedPackage.isNullOrBlank() || controller.displayId < 0) {
                        controller.setHintShown(true)
                        // The failure is reported only when the controller still targets the
                        // package in payload. An exception with a null message is reported by its
                        // simple class name, for example "IllegalStateException".
                        if (controller.packageName == payload) {
                            val onFallback = controller.onOutcome
                            val failure = extra as Throwable
                            onFallback(LaunchFailure(failure.message ?: failure.javaClass.simpleName))
                        }
                    } else {
                        controller.launchApp(controller.displayId, argument as Context, capturedPackage)
                    }
                }
            }

            // Fills the app picker once its rows are loaded. The identity check (===) makes sure
            // the result goes to the same dialog instance that asked for it, not to a newer one.
            13 -> {
                val activityTarget = argument as HostActivity
                val items = payload as List<*>
                val adapter = extra as AppListAdapter
                if (generation == NavAppPicker.pickerRequestId &&
                    NavAppPicker.pickerDialog === target &&
                    !activityTarget.isFinishing &&
                    !activityTarget.isDestroyed
                ) {
                    if (items.isEmpty()) {
                        ToastHelper.showResource(activityTarget, false, 2131821330)
                        (target as AppDialog?)?.dismiss()
                    } else {
                        // The picker rows become the adapter's app entries.
                        adapter.items = items.mapTo(ArrayList()) { AppEntry((it as AppPickerRow).info, it.label) }
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            // Finishes a cover-art lookup and notifies everyone waiting on cardKey. A null context
            // or any exception inside getCover gives a null cover, which is still delivered.
            12 -> {
                val acCtx = target as Context?
                val parsed = argument as String?
                val partner = payload as String?
                val token = generation
                val cardKey = extra as String
                val cover = runCatching {
                    CoverArtCache.getCover(acCtx!!, parsed, partner)
                }.getOrNull()
                val pending = CoverArtCache.pendingCallbacks
                // The waiters are taken under the lock on the pending map. They are copied so the
                // callbacks run outside it. If the cache generation has moved on, nothing is
                // removed and nothing is called.
                val waiters = synchronized(pending) {
                    if (token != CoverArtCache.generation) {
                        emptyList()
                    } else {
                        (pending.remove(cardKey) ?: emptyList()).toList()
                    }
                }

                for (callback in waiters) {
                    CoverArtCache.deliverOnMain(cover, callback)
                }
            }

            // Shows the kind 10 result once the settings activity is still active. With no bitmap,
            // the image is dimmed to 35% opacity, and the label and a toast both show the same
            // resource string.
            11 -> {
                val acHost = (target as HubSettingsPanel).activity
                if (acHost.isActive()) {
                    val cover = argument as Bitmap?
                    val imageView = payload as ImageView?
                    if (cover != null) {
                        imageView?.setImageBitmap(cover)
                    } else {
                        imageView?.alpha = 0.35f
                        val label = extra as TextView?
                        label?.setTextColor(generation)
                        label?.text = acHost.getString(2131822127)
                        ToastHelper.showResource(acHost, false, 2131822127)
                    }
                }
            }

            10 -> {
                val code = target as PayCreateResult
                val panel = argument as HubSettingsPanel
                // This runs off the UI thread. The result is handed to the kind 11 task on the UI
                // thread, even when it is null.
                // An image (data URL or link) is shown as it is; a pay code text is drawn as a QR code.
                val bitmap = DialogHelper.loadCover(generation, code.qrCode)
                    ?: app.fileimport.QrCodeBitmap.encode(code.qrCode, generation)
                panel.activity.runOnUiThread(
                    DispatchTask(
                        panel,
                        bitmap,
                        payload as ImageView?,
                        extra as TextView?
                    )
                )
            }

            // Decides between showing an already-paid state and requesting a new pay QR code for
            // the chosen package.
            9 -> {
                val screenId = generation
                val panel = argument as HubSettingsPanel
                val packageInfo = payload as PayPackage
                val cardView = extra as View
                val orderId = target as String?
                val acActivity = panel.activity
                try {
                    // The second element of the pair returned by checkOrderPaid decides whether
                    // the order counts as paid. A null or blank order id skips straight to
                    // requesting a new code.
                    if (!orderId.isNullOrBlank() &&
                        LicenseManager.checkOrderPaid(acActivity, orderId).second
                    ) {
                        val unlocked = Ref.BooleanRef()
                        unlocked.element = LicenseManager.isAppUnlocked(acActivity)
                        // If the app is not unlocked yet, one heartbeat fetch is tried, any error
                        // from it is ignored, and the unlock state is read again. The BooleanRef
                        // carries the final answer to LauncherTask2.
                        if (!unlocked.element) {
                            try {
                                HeartbeatManager.fetchHeartbeat(acActivity)
                            } catch (_: Throwable) {
                            }
                            unlocked.element = LicenseManager.isAppUnlocked(acActivity)
                        }
                        acActivity.runOnUiThread(
                            LauncherTask2(
                                panel,
                                cardView,
                                unlocked,
                                10
                            )
                        )
                    } else {
                        // The pair from requestPayQrCode is split into its two parts for
                        // CommandRunnable, together with the card view and package.
                        val payResponse =
                            LicenseManager.requestPayQrCode(screenId, acActivity, packageInfo.code)
                        acActivity.runOnUiThread(
                            CommandRunnable(
                                panel,
                                payResponse.first,
                                payResponse.second,
                                cardView,
                                packageInfo,
                                2
                            )
                        )
                    }
                } finally {
                    // Posted whether the branch above succeeded or threw. When called off the UI
                    // thread, it is queued after any result task posted above, so it runs after
                    // it.
                    acActivity.runOnUiThread(DesktopStatusTask(9, panel))
                }
            }

            8 -> {
                val pm = argument as PackageManager
                val pkg = payload as String
                val cls = extra as String
                val navigator = target as HomeCompanyNavigator
                // A missing activity or a failed icon conversion gives null. DeferredUiAction
                // still receives that null along with the package, class and generation.
                val rounded = runCatching {
                    navigator.makeRoundedIcon(pm.getActivityIcon(ComponentName(pkg, cls)))
                }.getOrNull()
                navigator.activity.runOnUi(
                    DeferredUiAction(
                        generation,
                        navigator,
                        pkg,
                        cls,
                        rounded,
                        1
                    )
                )
            }

            // target supplies the current generation and argument reports whether the UI is
            // active. extra is handed to onPresent only when this task's generation still equals
            // the current one and the UI is active.
            7 -> {
                val currentGeneration = target as () -> Any?
                val isUiActive = argument as () -> Any?
                val onPresent = payload as (Any?) -> Unit
                val current = (currentGeneration.invoke() as Number).toInt()
                if (generation == current && isUiActive.invoke() as Boolean) {
                    onPresent.invoke(extra)
                }
            }

            6 -> {
                val context = argument as Context?
                val activity = target as LocalMusicActivity
                val track = payload as LocalMusicTrack
                val runnable = extra as Runnable
                // A null result from isLiked, a null context or any exception all count as not
                // liked.
                val favoriteFlag = runCatching {
                    UserStateStore.isLiked(context!!, track) ?: false
                }.getOrDefault(false)
                // extra must be an ActivityTask. It is passed on with the track, the like state
                // and the generation, so the UI-side action can check for staleness.
                activity.runOnUiThread(
                    DeferredAction(
                        activity,
                        runnable as ActivityTask,
                        generation,
                        track,
                        favoriteFlag
                    )
                )
            }

            5 -> {
                val gen = target as LocalMusicActivity
                val iv = argument as ImageView
                // Applies a loaded cover only if it belongs to the latest cover request and the
                // activity is alive and at least STARTED. Otherwise the bitmap is dropped.
                if (generation == gen.coverGeneration && !gen.isFinishing && !gen.isDestroyed) {
                    if (gen.lifecycle.currentState.isAtLeast(
                            Lifecycle.State.STARTED
                        )
                    ) {
                        // A null payload clears the main image. The overlay is then hidden and
                        // emptied so only the main image remains.
                        iv.setImageBitmap(payload as Bitmap?)
                        val overlay = extra as ImageView
                        overlay.alpha = 0f
                        overlay.setImageDrawable(null)
                    }
                }
            }

            // Computes one sort key per track for the chosen order, then the section indexes for
            // the fast-scroll lookup.
            4 -> {
                val gen = generation
                val list = target as List<LocalMusicTrack>
                val activity = argument as LocalMusicActivity
                val mode = payload as SortOrder
                val lookup = extra as String
                try {
                    // If sortKey throws, control jumps to the catch block and the UI receives
                    // SyncFailureRunnable instead of partial keys.
                    val keys = list.map { track ->
                        TrackSectionUtils.sortKey(track, mode)
                    }
                    // on failure every section index is -1
                    val indexes = runCatching {
                        TrackSectionUtils.computeSectionIndexes(keys)
                    }.getOrElse { IntArray(27) { -1 } }

                    // keys keep the same order as the track list, so the UI side can match each
                    // key to its track by position.
                    activity.runOnUiThread(
                        SectionUpdateRunnable(
                            activity,
                            lookup,
                            gen,
                            keys,
                            indexes,
                            1
                        )
                    )
                } catch (th: Throwable) {
                    activity.runOnUiThread(SyncFailureRunnable(activity, gen, lookup, 1))
                }
            }

            // Imports the chosen file into the slot described by fileAction. The outcome is posted
            // as a kind 2 task; an exception thrown by the import call posts UiActionRunnable
            // instead.
            3 -> {
                val gen = generation
                val browser = target as CyneTorPanel
                val st = browser.host
                val fileAction = argument as GearState
                val chosen = payload as File
                val dir = extra as View
                try {
                    val imported = CustomSounds.importSound(st, fileAction, chosen)
                    st.handler.post(DispatchTask(gen, browser, imported, fileAction, dir, 2))
                } catch (th: Throwable) {
                    st.handler.post(UiActionRunnable(gen, browser, 2))
                }
            }

            // Applies a file import result to the CyneTor panel. A result whose generation no
            // longer matches requestId is ignored entirely.
            2 -> {
                val browser = target as CyneTorPanel
                val fileAction = argument as GearState
                val dir = extra as View
                if (generation == browser.requestId) {
                    // The loading flag is cleared before the activity check, so it is reset even
                    // when the host is no longer active.
                    browser.loadingFiles = false
                    val st = browser.host
                    if (st.isActive()) {
                        val imported = payload as Result<ImportResult>
                        val failure = imported.exceptionOrNull()
                        if (failure != null) {
                            // Cancellations are dropped silently. Any other failure shows its
                            // message, or the fallback string when the message is null or blank.
                            if (failure !is CancellationException) {
                                val text = failure.message
                                val message = if (text != null && !text.isBlank()) {
                                    text
                                } else {
                                    st.getString(2131821656)
                                }
                                ToastHelper.show(st, message, false)
                            }
                        } else {
                            val msg = imported.getOrThrow()
                            // Playing sounds are stopped before the new sound's details are read
                            // and shown.
                            CyneTorSound.stopAll()
                            val sizeNotice = CustomSounds.slotInUseReason(
                                st,
                                fileAction,
                                msg.durationMs
                            )
                            val notice = msg.name
                            // When slotInUseReason returns non-blank text, it is added as a second
                            // toast line under the success message.
                            val toast =
                                if (sizeNotice == null || sizeNotice.isBlank()) {
                                    st.getString(2131821649, notice)
                                } else {
                                    "${st.getString(2131821649, notice)}\n$sizeNotice"
                                }
                            ToastHelper.show(st, toast, true)
                            // The file details are redrawn only if the user is still on the files
                            // screen, looking at the same slot, and the detail view is showing.
                            if (browser.screen == CyneTorScreen.FILES &&
                                browser.currentFile == fileAction &&
                                CyneTorPanel.isDetailShowing(dir)
                            ) {
                                browser.showFiles(dir, browser.door, browser.state)
                            }
                            // Both row lists are refreshed after any successful import, whatever
                            // screen is shown.
                            browser.updateDoorRows(dir)
                            browser.updateStateRows(dir)
                        }
                    }
                }
            }

            // Same handling as kind 2, but for the dock card. Here the staleness token is
            // loadToken and the busy flag is isLoading.
            1 -> {
                val browser = target as DockCardController
                val fileAction = argument as GearState
                val dir = extra as View
                if (generation == browser.loadToken) {
                    browser.isLoading = false
                    val st = browser.host
                    if (st.isActive()) {
                        val imported = payload as Result<ImportResult>
                        val failure = imported.exceptionOrNull()
                        if (failure != null) {
                            if (failure !is CancellationException) {
                                val text = failure.message
                                val message = if (text != null && !text.isBlank()) {
                                    text
                                } else {
                                    st.getString(2131821656)
                                }
                                ToastHelper.show(st, message, false)
                            }
                        } else {
                            val msg = imported.getOrThrow()
                            CyneTorSound.stopAll()
                            val sizeNotice = CustomSounds.slotInUseReason(
                                st,
                                fileAction,
                                msg.durationMs
                            )
                            val notice = msg.name
                            val toast =
                                if (sizeNotice == null || sizeNotice.isBlank()) {
                                    st.getString(2131821649, notice)
                                } else {
                                    "${st.getString(2131821649, notice)}\n$sizeNotice"
                                }
                            ToastHelper.show(st, toast, true)
                            // The slot view is redrawn only if it still shows the slot that was
                            // imported into and the host detail is visible. onDismiss then runs
                            // for that slot after every successful import.
                            if (browser.activeSlot == fileAction && browser.isHostDetailShowing(dir)) {
                                browser.showSlot(dir, fileAction)
                            }
                            browser.onDismiss(fileAction)
                        }
                    }
                }
            }

            // Dock-card version of kind 3. The result is posted back as kind 1, and an exception
            // posts UiActionRunnable with 1.
            0 -> {
                val gen = generation
                val ac = target as DockCardController
                val st = ac.host
                val fileAction = argument as GearState
                val chosen = payload as File
                val dir = extra as View
                try {
                    val imported = CustomSounds.importSound(st, fileAction, chosen)
                    st.handler.post(DispatchTask(gen, ac, imported, fileAction, dir, 1))
                } catch (th: Throwable) {
                    st.handler.post(UiActionRunnable(gen, ac, 1))
                }
            }

            else -> {
                // Applies an AC state snapshot only if no engine restart has happened since the
                // task was built. A snapshot from before a restart is discarded.
                if (generation == NavBarAcBridge.engineRestartCount.get()) {
                    "$payload:power"
                    NavBarAcBridge.applySnapshot(argument as AcStateSnapshot)
                    // Only the first task to flip the shared flag clears the pending boot flag. It
                    // also schedules a delayed read, but only when a last read source is recorded.
                    if ((extra as AtomicBoolean).compareAndSet(false, true)) {
                        NavBarAcBridge.pendingBootFlag.set(false)
                        if (NavBarAcBridge.lastReadSource != null) {
                            NavBarAcBridge.scheduleDelayedRead()
                        }
                    }
                }
            }
        }
    }
}
