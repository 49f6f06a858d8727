/*
 * Looks up cover art for the playing track and writes it into the shared playback state.
 * requestCover builds a key from title, artist, album and rid, drops repeats, marks the key
 * pending and queues a KeyedPlaybackTask on a single worker thread. loadAndShowCover fills in a
 * missing rid and metadata by binding to a music app's service through AutoSdkClient, then asks
 * pic.web for a picture URL, keeps only album-cover URLs, and downloads and scales the image.
 * Before writing, it checks that no other key is pending, that the snapshot title still matches,
 * and that the stored album tag belongs to the same rid, so a slow result for an older song is
 * dropped.
 */
package app.music

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import app.launcher.task.NamedThreadFactory
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object CoverLoader {
    /**
     * One worker thread, so cover tasks run one at a time in the order they were queued.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(13))
    /**
     * Key of the latest queued request; set before enqueueing and cleared if enqueueing fails. A
     * finished load is dropped when a different key is pending.
     */
    val pendingKey = AtomicReference<String?>(null)
    /**
     * Set only after a cover was written; together with non-null albumArt it makes requestCover
     * skip the same key.
     */
    val lastKey = AtomicReference<String?>(null)

    val ridKeys = listOf(
        "play_music_rid", "play_music_id", "music_rid", "music_id",
        "rid", "MUSICRID", "DC_TARGETID"
    )

    /**
     * Returns null for a null or unusable package, so the elvis chain in loadAndShowCover moves on
     * to the next candidate.
     */
    private fun usablePackage(context: Context, pkg: String?): String? {
        return if (pkg != null && AppLabelFormatter.isUsable(context, pkg)) pkg else null
    }

    /**
     * Tries the cached sessionKey value first, then an already bound binder read under
     * AutoSdkClient.lock, then a fresh bind that waits up to 2500 ms. Each successful read is
     * stored in sessionKey, so later calls return it at once.
     */
    private fun fetchTrack(context: Context, preferredPkg: String): TrackInfo? {
        AutoSdkClient.sessionKey.get()?.let { return it }
        val cachedBinder = synchronized(AutoSdkClient.lock) { AutoSdkClient.getBoundBinder(preferredPkg) }
        if (cachedBinder != null) {
            val info = AutoSdkClient.readTrack(cachedBinder)
            if (info != null) {
                AutoSdkClient.sessionKey.set(info)
                return info
            }
        }
        val appContext = context.applicationContext
        // Counted down on connect, even if readTrack throws, or on disconnect, so await ends
        // either way; after a disconnect result stays null.
        val latch = CountDownLatch(1)
        var result: TrackInfo? = null
        val intent = AutoSdkClient.buildServiceIntent(appContext, preferredPkg)
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, bindResult: IBinder) {
                try {
                    result = AutoSdkClient.readTrack(bindResult)
                } finally {
                    latch.countDown()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                latch.countDown()
            }
        }
        return try {
            try {
                // A failed startService is ignored and binding is still attempted.
                appContext.startService(intent)
            } catch (e: Throwable) {
            }
            if (!appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                Log.w("KuwoAutoSdk", "bindService failed pkg=$preferredPkg")
                null
            } else if (!latch.await(2500L, TimeUnit.MILLISECONDS)) {
                Log.w("KuwoAutoSdk", "bind timeout pkg=$preferredPkg")
                null
            } else {
                val track = result
                if (track != null) {
                    AutoSdkClient.sessionKey.set(track)
                }
                return track
            }
        } catch (e2: Throwable) {
            Log.w("KuwoAutoSdk", "fetchCurrentTrack failed pkg=$preferredPkg", e2)
            return null
        } finally {
            // Runs on every path, including a failed bindService or a timeout; unbind errors are
            // ignored.
            try {
                appContext.unbindService(conn)
            } catch (e3: Throwable) {
            }
        }
    }

    fun loadAndShowCover(
        fallbackRid: Long,
        context: Context,
        titleHint: String?,
        artistHint: String?,
        albumHint: String?,
        key: String
    ) {
        var rid: Long
        var title: String?
        var artist: String?
        var album: String?
        if (fallbackRid <= 0) {
            // expirePendingState runs under stateLock before currentPackage is read, so the read
            // sees the state after expiry.
            val pkg = synchronized(MusicPlaybackState.stateLock) {
                MusicPlaybackState.expirePendingState()
                MusicPlaybackState.currentPackage
            }
            // First usable package: current state, pinned, stored, builtin, then any known music app
            val stateHint = usablePackage(context, pkg)
            val chosen = stateHint
                ?: usablePackage(context, MusicPlaybackState.getPinnedPackage(context))
                ?: usablePackage(context, AppLabelFormatter.getStoredPackage(context))
                ?: usablePackage(context, AppLabelFormatter.getBuiltinPackage(context))
                ?: MusicAppResolver.getMusicPackages(context).firstOrNull {
                    AppLabelFormatter.isUsable(context, it)
                }
            // Fixed package used when no candidate is usable.
            val pkg2 = if (chosen.isNullOrBlank()) "cn.kuwo.kwmusiccar" else chosen
            val info = fetchTrack(context, pkg2)
            if (info != null) {
                var rid2 = info.rid
                // Example: service rid 0 and fallbackRid 0 give rid 0, so the method stops at the
                // no-rid check below.
                if (rid2 <= 0) rid2 = fallbackRid
                rid = rid2
                // Non-blank hints take priority over the service's values.
                title = if (titleHint.isNullOrBlank()) info.title else titleHint
                artist = if (artistHint.isNullOrBlank()) info.artist else artistHint
                album = if (albumHint.isNullOrBlank()) info.album else albumHint
            } else {
                rid = fallbackRid
                title = titleHint
                artist = artistHint
                album = albumHint
            }
        } else {
            rid = fallbackRid
            title = titleHint
            artist = artistHint
            album = albumHint
        }
        if (rid <= 0) {
            Log.w("KuwoCarCover", "no rid for cover key=$key title=$title artist=$artist")
            return
        }
        // Null title, artist or album are sent as empty encoded strings.
        val query = "http://artistpicserver.kuwo.cn/pic.web" +
            "?corp=kuwo&prod=kwmusiccar&source=kwmusiccar&type=rid_pic&pictype=url&content=list&size=320" +
            "&rid=" + rid + "&songname=" + URLEncoder.encode(title ?: "", Charsets.UTF_8.name()) +
            "&artist=" + URLEncoder.encode(artist ?: "", Charsets.UTF_8.name()) +
            "&album=" + URLEncoder.encode(album ?: "", Charsets.UTF_8.name())

        val rawPayload = AlbumArtLoader.fetchText(query)
        // A null response becomes an empty payload and yields no URL.
        val payload = rawPayload?.let { it.trim().toString() }.orEmpty()
        // The first line should be the picture URL; otherwise search the whole payload for one
        val urlCandidate = when {
            // An empty payload or "NO_PIC" in any letter case means no picture.
            payload.isNotEmpty() && !payload.equals("NO_PIC", ignoreCase = true) -> {
                val fromList = payload.lineSequence().firstOrNull()?.let {
                    it.trim().toString()
                }.orEmpty()
                when {
                    fromList.startsWith("http://") || fromList.startsWith("https://") -> fromList
                    else -> Regex("https?://[^\\s\"'<>]+")
                        .find(payload)
                        ?.let { it.value.trim().toString() }
                }
            }
            else -> null
        }
        val bestUrl = urlCandidate
        if (bestUrl.isNullOrBlank()) {
            Log.w("KuwoCarCover", "pic.web empty rid=$rid key=$key")
            return
        }
        // Lowercased so "/AlbumCover/" passes too; "/starheads/" is rejected even when "/album/"
        // also appears.
        val lowered = bestUrl.lowercase(Locale.ROOT)
        val blocked = lowered.contains("/starheads/")
        val allowed = lowered.contains("/albumcover/") || lowered.contains("/album/")
        if (blocked || !allowed) {
            Log.w("KuwoCarCover", "reject non-album url=$bestUrl")
            return
        }
        val download = AlbumArtLoader.loadFromUrl(context, bestUrl)
        if (download == null) {
            Log.w("KuwoCarCover", "download failed url=$bestUrl")
            return
        }
        // Stale checks run after the download, since the track may have changed while it ran.
        val pending = pendingKey.get()
        if (pending != null && pending != key) {
            return
        }
        val snapTitle = MusicPlaybackState.getSnapshot()
        val snapTitleText = snapTitle.title?.let { it.trim().toString() }.orEmpty()
        val expectedTitle = title?.let { it.trim().toString() }.orEmpty()
        // Rejects only when both titles are non-empty and differ; an empty snapshot title lets the
        // cover through.
        if (snapTitleText.isNotEmpty() && expectedTitle.isNotEmpty() && !snapTitleText.equals(expectedTitle, ignoreCase = true)) {
            return
        }
        val albumKey = synchronized(MusicPlaybackState.stateLock) {
            MusicPlaybackState.currentAlbum?.let { it.trim().toString() }
        }
        // currentAlbum holds the "kw_<rid>" tag written below; example: stored "kw_123" with rid
        // 456 drops this cover, while an empty tag passes.
        if (rid > 0 && !albumKey.isNullOrEmpty() && albumKey != "kw_$rid") {
            return
        }
        val finalTitle = title ?: snapTitle.title
        val finalArtist = artist ?: snapTitle.artist
        val finalPkg = snapTitle.packageName
        // Package comes from the snapshot, then the pinned package, then the fixed default.
        val safePkg = finalPkg ?: MusicPlaybackState.getPinnedPackage(context) ?: "cn.kuwo.kwmusiccar"
        val art = AlbumArtLoader.scaleBitmap(download, 224)
        // Tags the album as "kw_<rid>" so the rid check above can match later results against it.
        MusicPlaybackState.updateState(
            finalTitle,
            finalArtist,
            safePkg,
            snapTitle.sessionToken,
            art,
            albumName = if (rid > 0) "kw_$rid" else null,
        )
        lastKey.set(key)
        MusicPlaybackHub.requestUpdate(false, true)
        Log.d("KuwoCarCover", "cover ok rid=$rid url=$bestUrl")
    }

    fun requestCover(context: Context, title: String?, artist: String?, album: String?, rid: Long) {
        // Needs at least a title or an artist.
        if (title.isNullOrBlank() && artist.isNullOrBlank()) return
        // Example: title "A", artist null, album "B", rid 0 gives key "A||B|0".
        val key = listOf(title ?: "", artist ?: "", album ?: "", rid.toString()).joinToString("|")
        if (key == pendingKey.get()) return
        // Skips only when this key already produced a cover and art is still present.
        if (key == lastKey.get() && synchronized(MusicPlaybackState.stateLock) { MusicPlaybackState.albumArt } != null) return
        pendingKey.set(key)
        try {
            executor.execute(KeyedPlaybackTask(context, title, artist, album, rid, key))
        } catch (e: Throwable) {
            // Cleared only if still ours, since another call may have replaced the pending key.
            if (pendingKey.get() == key) {
                pendingKey.set(null)
            }
            Log.w("KuwoCarCover", "cover enqueue failed", e)
        }
    }
}
