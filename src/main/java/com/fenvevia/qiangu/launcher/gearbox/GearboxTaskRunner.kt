/*
 * Maps a fixed integer taskId to one action and runs it when run() is called, so a single Runnable
 * type can be posted for many different jobs. Ids 0–20, 22 and 23 each forward to exactly one
 * method on the gearbox, instrument-cast, vehicle or slope objects. Id 21 reloads the app list, 24
 * reconciles Bluetooth connections, and 25 re-attaches the telephony listener. Ids 26–28 show,
 * tear down or restyle the status bar cover, and every other id rebuilds that cover. The class
 * keeps no state beyond taskId; it reads and writes fields on ServiceController, BluetoothWatcher,
 * SignalWatcher and StatusBarCover.
 */
package com.fenvevia.qiangu.launcher.gearbox

import android.util.Log
import apps.AppSources
import app.launcher.LauncherCache
import apps.LoadHooks
import app.launcher.ServiceController
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCenterHost
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastController
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastOemSend
import com.fenvevia.qiangu.launcher.slope.SlopeCoreListener
import com.fenvevia.qiangu.launcher.slope.SlopeStateBus
import com.fenvevia.qiangu.launcher.vehicle.VehiclePushFirstHub
import app.launcher.ui.DialogHelper
import app.statusbar.BluetoothState
import app.statusbar.BluetoothStatus as BluetoothWatcher
import app.statusbar.BrightnessController
import app.statusbar.PhoneStateMonitor as SignalWatcher
import app.statusbar.StatusBarCover
import app.localmusic.LauncherTask

/**
 * 按 taskId 分发的无参任务，各模块通过它把调用投递到 Handler / 线程。
 */
class GearboxTaskRunner(@JvmField val taskId: Int) : Runnable {

    /**
     * Because taskId is a val, each instance always performs the same branch and can be posted
     * again and again.
     */
    override fun run() {
        // Any id without its own branch, negative ones included, falls through to the
        // cover-rebuild else branch rather than being ignored.
        when (taskId) {
            0 -> GearboxStateBus.bootstrap()
            1 -> GearboxStateBus.stopPolling()
            2 -> GearboxStateBus.queryIfIdle()
            3 -> GearboxCoreListener.invalidateDisplayOnDisconnect()
            4 -> GearboxCoreListener.queryStatesOnReconnect()
            5 -> GearboxPollRunnable.poll()
            6 -> InstrumentCastCenterHost.dismissOnMain()
            7 -> InstrumentCastCenterHost.collapseIfShowingOnMain()
            8 -> InstrumentCastCenterHost.refreshFrostOnMain()
            9 -> InstrumentCastCenterHost.collapseToBubbleOnMain()
            10 -> InstrumentCastCenterHost.beginAttachOnMain()
            11 -> InstrumentCastCenterHost.runAttachDebounce()
            12 -> InstrumentCastCenterHost.runRetryAttach()
            13 -> InstrumentCastCenterHost.runDelayedRebind()
            14 -> InstrumentCastController.dismissCenterAfterPip()
            15 -> InstrumentCastController.dismissCenterAfterPipStop()
            16 -> InstrumentCastController.dismissCenterAfterReturn()
            17 -> InstrumentCastController.dismissCenterAfterReturnStop()
            18 -> InstrumentCastController.dismissCenterAfterKill()
            19 -> InstrumentCastOemSend.attachIfCurrentOpen()
            20 -> VehiclePushFirstHub.reconcileFallbacks()
            21 -> {
                val state = ServiceController.state
                // Nothing happens unless the state reports visible and holds a context, so a
                // hidden launcher skips the reload entirely.
                if (state.isVisible()) {
                    val context = state.appContext
                    if (context != null) {
                        // 尚无进行中的加载时走完整加载，否则递增代号后重新加载
                        if (ServiceController.pending.get() == null) {
                            ServiceController.reloadApps(false)
                        } else {
                            // The pre-increment stores the new generation and passes that same
                            // value to loadApps; for example, gen 3 becomes 4 and this load is
                            // tagged 4.
                            val gen = ++ServiceController.loadAppsGen
                            DialogHelper.loadApps(
                                gen, AppSources.primary, AppSources.secondary, LoadHooks.onStart,
                                LauncherCache.loadExecutor, LauncherTask(context, 9), LoadHooks.onItems,
                                LauncherTask(context, 10), LauncherTask(context, 11), LoadHooks.onDone,
                                LauncherTask(context, 12),
                            )
                        }
                    }
                }
            }
            22 -> SlopeStateBus.bootstrap()
            23 -> SlopeCoreListener.queryStatesOnReconnect()
            24 -> {
                // Without a stored context the branch returns at once, leaving the connected set
                // and the published state untouched.
                val context = BluetoothWatcher.appContext ?: return
                val adapter = BluetoothWatcher.adapterOf(context)
                if (adapter != null) {
                    // If isEnabled throws, the adapter is treated as off, so control reaches the
                    // clearing path below.
                    val enabled = try {
                        adapter.isEnabled
                    } catch (e: Throwable) {
                        false
                    }
                    if (enabled) {
                        // Without permission the current state is published as it is, and no
                        // addresses are pruned.
                        if (!BluetoothWatcher.hasBluetoothPermission(context)) {
                            BluetoothWatcher.publishState()
                            return
                        }
                        // 蓝牙已开启：剔除已断开的设备地址后刷新状态
                        val addresses = BluetoothWatcher.connectedDevices
                        // The lock is on the set itself, so writers that lock the same object
                        // cannot interleave; removal goes through the iterator so the walk stays
                        // valid.
                        synchronized(addresses) {
                            val iterator = addresses.iterator()
                            while (iterator.hasNext()) {
                                val address = iterator.next()
                                val connected = try {
                                    // getRemoteDevice throws on a malformed address, and that is
                                    // counted as disconnected, so bad entries are pruned as well.
                                    BluetoothWatcher.isConnected(adapter.getRemoteDevice(address))
                                } catch (e: Throwable) {
                                    false
                                }
                                if (!connected) {
                                    iterator.remove()
                                }
                            }
                        }
                        BluetoothWatcher.publishState()
                        // This return keeps the connected path from falling into the OFF reset
                        // below.
                        return
                    }
                }
                // 无适配器或蓝牙关闭：清空已连接记录
                val addresses = BluetoothWatcher.connectedDevices
                synchronized(addresses) {
                    addresses.clear()
                }
                BluetoothWatcher.setState(BluetoothState.OFF)
            }
            25 -> {
                // 取不到时沿用上次的 TelephonyManager
                val manager = SignalWatcher.telephonyManagerOf(SignalWatcher.appContext)
                    ?: SignalWatcher.telephonyManager
                    ?: return
                // Storing the manager gives the next run a fallback when the fresh lookup fails.
                SignalWatcher.telephonyManager = manager
                SignalWatcher.startListening(manager)
            }
            26 -> {
                val service = LauncherNavBarAccessibilityService.instance
                // The cover is shown only while the accessibility service instance exists and the
                // cover is enabled for it; in every other case it is hidden.
                if (service != null && StatusBarCover.isEnabled(service)) {
                    StatusBarCover.show(service, false)
                } else {
                    StatusBarCover.hide()
                }
            }
            // Teardown runs in order: hide, unregister callbacks, destroy, and then clear the
            // three cover fields.
            27 -> {
                StatusBarCover.hide()
                StatusBarCover.unregisterCallbacks()
                StatusBarCover.cover?.destroy()
                StatusBarCover.cover = null
                StatusBarCover.coverHost = null
                StatusBarCover.coverParams = null
            }
            28 -> {
                val cover = StatusBarCover.cover
                // Only a cover that is currently showing is repainted; a missing or hidden cover
                // is left alone.
                if (cover != null && cover.isShowing) {
                    cover.rootView?.background = BrightnessController.buildBackground(cover.context)
                }
            }
            else -> {
                // This performs the same teardown as id 27 and then shows the cover again, but
                // only while it is enabled; otherwise nothing changes.
                val service = LauncherNavBarAccessibilityService.instance
                if (service != null && StatusBarCover.isEnabled(service)) {
                    StatusBarCover.hide()
                    StatusBarCover.unregisterCallbacks()
                    StatusBarCover.cover?.destroy()
                    StatusBarCover.cover = null
                    StatusBarCover.coverHost = null
                    StatusBarCover.coverParams = null
                    StatusBarCover.show(service, false)
                    Log.i("StatusBarCover", "cover refreshed after language change")
                }
            }
        }
    }
}
