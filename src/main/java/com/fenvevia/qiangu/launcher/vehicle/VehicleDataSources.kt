/*
 * Returns the first usable value for a channel from a fixed chain. Snapshot files come first, with
 * sdcard and ADB in the order the channel chooses. The app cache and IPC follow, with IPC placed
 * before or after the cache according to preferCacheBeforeIpc and tried only when allowCoreShell
 * is true. File and IPC values are written back to the app cache along the way.
 */
package com.fenvevia.qiangu.launcher.vehicle

import android.content.Context

/**
 * 按通道配置依次读取 sdcard/ADB、应用缓存与 IPC。
 */
object VehicleDataSources {

    fun <T : Any> read(
        context: Context,
        channel: VehicleDataChannel<T>,
        allowCoreShell: Boolean,
    ): T? {
        val app = context.applicationContext
        readRemoteFiles(app, channel)?.let { return it }
        // Example: with preferCacheBeforeIpc false and allowCoreShell true, the order is files,
        // IPC, cache. With allowCoreShell false, IPC is never tried.
        if (!channel.preferCacheBeforeIpc && allowCoreShell) {
            readIpc(app, channel)?.let { return it }
        }
        val cached = channel.readAppCache(app)?.takeIf { channel.isValid(it) }
        if (cached != null) {
            return cached
        }
        if (channel.preferCacheBeforeIpc && allowCoreShell) {
            readIpc(app, channel)?.let { return it }
        }
        return null
    }

    private fun <T : Any> readRemoteFiles(context: Context, channel: VehicleDataChannel<T>): T? {
        if (channel.preferAdbBeforeSdcard) {
            readAdb(context, channel)?.let { return it }
            readSdcardDirect(context, channel)?.let { return it }
        } else {
            readSdcardDirect(context, channel)?.let { return it }
            readAdb(context, channel)?.let { return it }
        }
        return null
    }

    private fun <T : Any> readIpc(context: Context, channel: VehicleDataChannel<T>): T? =
        VehicleDataCoreReader.read(context, channel)

    private fun <T : Any> readAdb(context: Context, channel: VehicleDataChannel<T>): T? {
        val value = VehicleDataAdbReader.read(context, channel)?.takeIf { channel.isValid(it) }
        return value
    }

    private fun <T : Any> readSdcardDirect(context: Context, channel: VehicleDataChannel<T>): T? {
        // The channel's own direct read is tried before the generic snapshot parser, and only the
        // latter receives maxAgeMs.
        if (!channel.supportsSdcardDirectRead) return null
        channel.readSdcardDirect(context)?.takeIf { channel.isValid(it) }?.let {
            channel.writeAppCache(context.applicationContext, it)
            return it
        }
        return VehicleSnapshotStore.readSdcard(
            path = channel.sdcardPath,
            maxAgeMs = channel.maxAgeMs,
            parse = channel::parsePayload,
        )?.takeIf { channel.isValid(it) }?.also {
            channel.writeAppCache(context.applicationContext, it)
        }
    }
}
