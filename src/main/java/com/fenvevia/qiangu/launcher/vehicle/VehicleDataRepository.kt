/*
 * Thin per-channel facade over VehiclePushFirstHub. Constructing it registers the channel and its
 * optional push accumulator. Each method forwards using the channel id, passing applicationContext
 * where a context is needed. ensureStarted pairs with release, and addUiCallback pairs with
 * removeUiCallback.
 */
package com.fenvevia.qiangu.launcher.vehicle

import android.content.Context

/** 订阅式车辆数据仓库；具体通道由 [VehiclePushFirstHub] 统一激活。 */
class VehicleDataRepository<T : Any>(
    private val channel: VehicleDataChannel<T>,
    private val pushAccumulator: VehiclePushAccumulator<T>? = null,
) {
    init {
        VehiclePushFirstHub.register(channel, pushAccumulator)
    }

    fun addUiCallback(callback: (T) -> Unit) {
        VehiclePushFirstHub.addUiCallback(channel.id, callback)
    }

    fun ensureStarted(context: Context) {
        VehiclePushFirstHub.activate(channel.id, context.applicationContext)
    }

    fun isActive(): Boolean = VehiclePushFirstHub.isChannelActive(channel.id)

    fun readSnapshot(
        context: Context,
        emptyValue: () -> T,
    ): T = VehiclePushFirstHub.readSnapshot(channel.id, context.applicationContext, emptyValue)

    fun release() {
        VehiclePushFirstHub.deactivate(channel.id)
    }

    fun removeUiCallback(callback: (T) -> Unit) {
        VehiclePushFirstHub.removeUiCallback(channel.id, callback)
    }

    /**
     * A refresh request is handled by the hub's forceFallback path.
     */
    fun requestRefresh(context: Context) {
        VehiclePushFirstHub.forceFallback(channel.id, context.applicationContext)
    }
}
