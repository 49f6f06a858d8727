/*
 * Connects GearboxStateBus and AvhStateBus events to GearVoiceModule announcements. apply reads
 * the switches and registers or unregisters two listener groups: gear plus park brake on the
 * gearbox bus, and AVH on its own bus. compareAndSet on each AtomicBoolean lets only one caller
 * acquire or release a bus, so acquire and release stay paired however often apply runs.
 * appContext is held only while some group is needed, and listener callbacks drop events while it
 * is null. GearVoiceModule.applyFromPrefs drives apply and stop.
 */
package com.fenvevia.qiangu.launcher.gearvoice

import android.content.Context
import com.fenvevia.qiangu.launcher.avh.AvhStateBus
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus
import java.util.concurrent.atomic.AtomicBoolean

object GearVoiceMonitor {
    /**
     * The field is volatile so bus callbacks on other threads see the latest context, or the null
     * set by stop.
     */
    @Volatile private var appContext: Context? = null
    /**
     * These flags record whether each bus is currently held, and they guard against a second
     * acquire or release.
     */
    private val gearParkStarted = AtomicBoolean(false)
    private val avhStarted = AtomicBoolean(false)

    /**
     * Each listener is created once, so remove receives the same object that add registered; the
     * first callback argument is ignored.
     */
    private val gearListener = GearboxStateBus.GearListener { _, gear -> onGearChanged(gear) }
    private val parkListener = GearboxStateBus.ParkBrakeListener { _, status -> onParkBrakeChanged(status) }
    private val avhListener = AvhStateBus.StateListener { runningStatus, sysStatus -> onAvhChanged(runningStatus, sysStatus) }

    fun start(context: Context) {
        // 真正监听由 apply 统一按开关启停。
        apply(context)
    }

    fun stop() {
        stopGearPark()
        stopAvh()
        appContext = null
    }

    fun apply(context: Context) {
        val app = context.applicationContext
        // announce* 单向读 Prefs，不在注册路径持有状态缓存，关掉功能后下一条事件自动 dead-end。
        appContext = app
        val needGearPark = GearVoiceModule.isGearAnnounceEnabled(app) ||
            GearVoiceModule.isParkAnnounceEnabled(app)
        val needAvh = GearVoiceModule.isAvhAnnounceEnabled(app)
        if (needGearPark) startGearPark(app) else stopGearPark()
        if (needAvh) startAvh(app) else stopAvh()
        if (!needGearPark && !needAvh) {
            // 所有语音功能均关闭时不再持有 Context。
            appContext = null
        }
    }

    private fun startGearPark(context: Context) {
        // Only the caller that flips false to true registers; later or concurrent calls return at
        // once.
        if (!gearParkStarted.compareAndSet(false, true)) return
        try {
            GearboxStateBus.addGearListener(gearListener)
            GearboxStateBus.addParkBrakeListener(parkListener)
            GearboxStateBus.acquire(context)
        } catch (t: Throwable) {
            // Resetting the flag after a failure lets a later apply try to start again.
            gearParkStarted.set(false)
        }
    }

    private fun stopGearPark() {
        // A group that was never started returns here, so release is not called without a matching
        // acquire.
        if (!gearParkStarted.compareAndSet(true, false)) return
        try {
            GearboxStateBus.removeGearListener(gearListener)
            GearboxStateBus.removeParkBrakeListener(parkListener)
            GearboxStateBus.release()
        } catch (e: Throwable) {}
    }

    private fun startAvh(context: Context) {
        if (!avhStarted.compareAndSet(false, true)) {
            // 已启动时不重复 acquire，强制查询一次 AVH 状态。
            AvhStateBus.forceQuery()
            return
        }
        try {
            AvhStateBus.addListener(avhListener)
            AvhStateBus.acquire(context)
        } catch (t: Throwable) {
            avhStarted.set(false)
        }
    }

    private fun stopAvh() {
        if (!avhStarted.compareAndSet(true, false)) return
        try {
            AvhStateBus.removeListener(avhListener)
            AvhStateBus.release()
        } catch (e: Throwable) {}
    }

    private fun onGearChanged(gear: Int) {
        // Events that arrive after stop or a full disable find no context and are dropped.
        val c = appContext ?: return
        GearVoiceModule.announceGear(c, gear)
    }

    private fun onParkBrakeChanged(status: Int) {
        val c = appContext ?: return
        GearVoiceModule.announceParkBrake(c, status)
    }

    private fun onAvhChanged(runningStatus: Int, sysStatus: Int) {
        val c = appContext ?: return
        GearVoiceModule.announceAvh(c, runningStatus, sysStatus)
    }
}
