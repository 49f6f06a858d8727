/*
 * Tracks one bound media service and reads track and playback data from it over raw binder
 * transactions. AutoSdkConnection callbacks fill boundBinder and boundPackage under lock. Readers
 * take the live binder under that same lock, then call the service after releasing it. readTrack
 * decodes the current track. readPlaybackState combines three integer queries into a
 * PlaybackState2 and scales values that look like seconds into milliseconds. hasAutoSdkService and
 * buildServiceIntent look the service up through PackageManager, and the first caches its answer
 * per package.
 */
package app.music

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import app.dispatch.MathUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min

object AutoSdkClient {
    @JvmField
    val lock: Any = Any()

    /**
     * Negative results are cached too, so each package is resolved at most once per process unless
     * two threads race on the first lookup.
     */
    private val serviceCache: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()

    @JvmField
    var appContext: Context? = null

    /** 已绑定的 package，与 [boundConnection] 同生命周期。 */
    @JvmField
    var boundPackage: String? = null

    @JvmField
    var boundConnection: AutoSdkConnection? = null

    @JvmField
    var boundBinder: IBinder? = null

    @JvmField
    val sessionKey: AtomicReference<TrackInfo?> = AtomicReference(null)

    @JvmStatic
    fun unbindService() {
        // The fields are cleared before unbinding, so late callbacks from the old connection fail
        // their boundConnection identity check and are ignored. This method does not lock itself;
        // callers that do not already hold lock should use unbindServiceLocked.
        val context = appContext
        val connection: AutoSdkConnection? = boundConnection
        boundConnection = null
        boundBinder = null
        boundPackage = null
        if (context == null || connection == null) return
        // Context.unbindService throws IllegalArgumentException for a connection that is not
        // registered, and runCatching swallows that.
        runCatching { context.unbindService(connection) }
    }

    @JvmStatic
    fun unbindServiceLocked() {
        synchronized(lock) { unbindService() }
    }

    @JvmStatic
    fun hasAutoSdkService(context: Context, packageName: String): Boolean {
        val pkg: String = packageName
        if (pkg.isBlank()) return false
        val cached: Boolean? = serviceCache.get(packageName)
        if (cached != null) return cached
        val pm: PackageManager = context.applicationContext.packageManager
        // The intent action is tried first, with the fixed component name as a fallback.
        // getServiceInfo throws NameNotFoundException when the component is absent, and
        // getOrDefault turns that into false.
        val exists: Boolean = runCatching {
            pm.resolveService(Intent(AUTO_SDK_ACTION).setPackage(packageName), 0) != null ||
                pm.getServiceInfo(ComponentName(packageName, AUTO_SDK_SERVICE), 0) != null
        }.getOrDefault(false)
        serviceCache[pkg] = exists
        return exists
    }

    /** Play state and progress from the bound AutoSdk service; null when none is bound. */
    fun getPlaybackState(): PlaybackState2? {
        // Only the binder lookup is locked. The three transactions run after the lock is released,
        // so they do not hold up threads waiting on lock.
        val binder = synchronized(lock) { boundBinder?.takeIf { it.isBinderAlive } } ?: return null
        return readPlaybackState(binder)
    }

    @JvmStatic
    fun getBoundBinder(packageName: String?): IBinder? {
        // Reads the shared fields under the lock. A binder is returned only when it is alive and
        // bound to the requested package.
        synchronized(lock) {
            val live: IBinder? = boundBinder?.takeIf { it.isBinderAlive }
            return if (live != null && boundPackage == packageName) live else null
        }
    }

    @JvmStatic
    fun buildServiceIntent(context: Context, packageName: String): Intent {
        val intent: Intent = Intent(AUTO_SDK_ACTION).setPackage(packageName)
        val resolved: ServiceInfo? = runCatching {
            context.applicationContext.packageManager
                .resolveService(intent, 0)
                ?.serviceInfo
        }.getOrNull()
        // The component that the action resolves to is preferred. Otherwise the intent targets the
        // fixed class name in the given package, so the intent is explicit either way.
        if (resolved != null) {
            intent.component = ComponentName(resolved.packageName, resolved.name)
        } else {
            intent.component = ComponentName(packageName, AUTO_SDK_SERVICE)
        }
        return intent
    }

    @JvmStatic
    fun readTrack(binder: IBinder): TrackInfo? {
        val parcelIn = Parcel.obtain()
        val parcelOut = Parcel.obtain()
        return try {
            parcelIn.writeInterfaceToken("cn.kuwo.autosdk.IAutoSdkAidlInterface")
            // A return inside try still runs finally, so both parcels are recycled on every path.
            if (!binder.transact(3, parcelIn, parcelOut, 0)) {
                Log.w("KuwoAutoSdk", "transact GET_MUSIC failed")
                return null
            }
            // The reply is read in this order: exception header, a presence flag (0 means no
            // track), an ignored long, rid, title, artist, another ignored long, then album.
            // Reading out of order would misalign every later field.
            parcelOut.readException()
            if (parcelOut.readInt() == 0) return null
            // 首个 long 字段未使用
            parcelOut.readLong()
            val rid: Long = parcelOut.readLong()
            val title: String? = normalizeField(parcelOut.readString())
            val artist: String? = normalizeField(parcelOut.readString())
            parcelOut.readLong()
            val album: String? = normalizeField(parcelOut.readString())
            Log.d("KuwoAutoSdk", "track rid=$rid title=$title artist=$artist")
            TrackInfo(rid, title, artist, album)
        } catch (t: Throwable) {
            Log.w("KuwoAutoSdk", "readMusicFromBinder failed", t)
            null
        } finally {
            parcelOut.recycle()
            parcelIn.recycle()
        }
    }

    /** 去除首尾空白，结果为空时返回 null。 */
    private fun normalizeField(value: String?): String? {
        return value?.trim()?.takeIf { it.isNotEmpty() }
    }

    @JvmStatic
    val playbackState2: PlaybackState2?
        get() {
            // Works like getPlaybackState, but any exception thrown while reading is also mapped
            // to null.
            val binder: IBinder = synchronized(lock) { boundBinder?.takeIf { it.isBinderAlive } } ?: return null
            try {
                val state: PlaybackState2? = readPlaybackState(binder)
                return state
            } catch (e: Throwable) {
                return null
            }
        }

    private fun readPlaybackState(binder: IBinder): PlaybackState2? {
        val playStatus: Int? = queryInt(binder, 1)
        val curTimeRaw: Int? = queryInt(binder, 5)
        val totalTimeRaw: Int? = queryInt(binder, 6)

        // Returns null when neither time query answered, or when both answered with negative
        // values.
        if (curTimeRaw == null && totalTimeRaw == null) {
            return null
        }
        if ((curTimeRaw ?: 0) < 0 && (totalTimeRaw ?: 0) < 0) {
            return null
        }

        // Missing or negative times become 0 before scaling.
        var curTimeMs: Int = curTimeRaw ?: 0
        if (curTimeMs < 0) curTimeMs = 0
        var totalTimeMs: Int = totalTimeRaw ?: 0
        if (totalTimeMs < 0) totalTimeMs = 0

        var positionLong: Long = MathUtils.toLongOrDefault(curTimeMs, 0L)
        var durationLong: Long = MathUtils.toLongOrDefault(totalTimeMs, 0L)

        // 较大值在 [30,600) 且较小值在 [0,600) 时，视为以秒为单位
        val maxV: Long = max(positionLong, durationLong)
        val minV: Long = min(positionLong, durationLong)
        // Example: raw values 90 and 240 give max 240 and min 90, both in range, so they become
        // 90000 and 240000 ms. A pair of 5000 and 200000 fails the test and both values are passed
        // on unscaled.
        val inSeconds: Boolean = 30L <= maxV && maxV < 600L && 0L <= minV && minV < 600L
        positionLong = normalizeDurationMs(positionLong, inSeconds)
        durationLong = normalizeDurationMs(durationLong, inSeconds)

        // position > duration 时交换两者
        if (durationLong > 0 && positionLong > durationLong) {
            val tmp: Long = durationLong
            durationLong = positionLong
            positionLong = tmp
        }

        // If both values are zero after clamping, the service reported nothing usable.
        if (durationLong <= 0L && positionLong <= 0L) return null

        // Status codes 1 and 2 map to playing and codes 3 and 4 to not playing; any other code, or
        // no answer, leaves playing unknown.
        val playing: Boolean? = when (playStatus) {
            1, 2 -> true
            3, 4 -> false
            else -> null
        }

        return PlaybackState2(positionMs = positionLong, durationMs = durationLong, playing = playing)
    }

    private fun queryInt(binder: IBinder, code: Int): Int? {
        val data: Parcel = Parcel.obtain()
        val reply: Parcel = Parcel.obtain()
        try {
            data.writeInterfaceToken(AUTO_SDK_DESCRIPTOR)
            // Every failure collapses to null, which readPlaybackState treats as "not answered".
            // That covers a false transact, an exception written into the reply, and a read error.
            if (!binder.transact(code, data, reply, 0)) return null
            reply.readException()
            val value: Int? = reply.readInt()
            return value
        } catch (t: Throwable) {
            return null
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * 非正值返回 0；[forceMs] 为 true 时将数值乘以 1000，否则仅在启发式条件成立时才乘以 1000。
     */
    private fun normalizeDurationMs(valueMs: Long, forceMs: Boolean): Long {
        var valueMs: Long = valueMs
        // Example: normalizeDurationMs(90, true) returns 90000, normalizeDurationMs(5000, false)
        // returns 5000, and any value of 0 or below returns 0.
        if (valueMs <= 0L) return 0L
        if (forceMs) return valueMs * 1000L
        if (valueMs >= 1000L) {
            if (valueMs <= 0L) {
                valueMs = 0L
            } else if (valueMs < 10000L) {

                if (valueMs < 1000L || (valueMs % 1000L != 0L)) {
                    if ((45L <= valueMs && valueMs < 600L) || (600L <= valueMs && valueMs < 10000L && valueMs > 2500L + valueMs)) {
                        valueMs *= 1000L
                    }
                }
            }
        }
        return valueMs
    }

    private const val AUTO_SDK_ACTION: String = "cn.kuwo.service.AutoSdkService"

    private const val AUTO_SDK_SERVICE: String = "cn.kuwo.autosdk.AutoSdkService"

    private const val AUTO_SDK_DESCRIPTOR: String = "cn.kuwo.autosdk.IAutoSdkAidlInterface"
}
