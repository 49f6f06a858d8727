/*
 * Routes each broadcast to one handler chosen by the constructor's type, and every handler writes
 * into shared status objects rather than returning anything. Type 0 reads a player-status
 * broadcast, decides whether another player owns playback, then updates MusicPlaybackState and
 * MembershipStatus (under their locks) and requests a cover. Types 1 to 8 refresh the update
 * dispatcher, Bluetooth, network, GPS, SD-card, Wi-Fi, weather and app-list state. Type 9 and
 * every other value post theme work to a handler, but only for certain saved theme_mode values.
 */
package app.music

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.boot.AppRegistry
import app.boot.LauncherStartupRunnable
import app.boot.ThemeSchedule
import app.boot.ThemeSystem
import androidx.core.content.IntentCompat
import app.launcher.ui.AppListHelper
import app.statusbar.BluetoothState
import app.statusbar.BluetoothStatus
import app.statusbar.GpsStateHub
import app.statusbar.NetworkStatus
import app.statusbar.RetryRunnable
import app.statusbar.SdCardStatus
import app.statusbar.UpdateDispatcher
import app.statusbar.WifiState
import app.statusbar.WifiStatus
import app.tasks.ContextTask
import app.weather.IcoolmeWeatherHelper
import java.util.Locale

/**
 * type is fixed at construction and picks the single branch that every broadcast to this instance
 * takes; any value outside 0 to 9, negatives included, reaches the final theme branch.
 */
class MultiEventReceiver(val type: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (this.type) {
            0 -> {
                // Only this action counts for type 0; a null intent or any other action is dropped
                // before anything is read.
                if (intent == null || intent.action != "cn.kuwo.kwmusicauto.action.PLAYER_STATUS") return
                val status = intent.getIntExtra("PLAYERSTATUS", 0)
                // A missing extra reads as 0 and maps to null (unknown), as does any value other
                // than 1 to 4, so a metadata-only broadcast leaves the play state unknown.
                val isPlaying = when (status) {
                    1, 2 -> true
                    3, 4 -> false
                    else -> null
                }
                // Trimming and then dropping empty strings makes whitespace-only fields count as
                // absent; for example "  " becomes null.
                val rawTitle = intent.getStringExtra("play_music_name")?.let { it.trim() }
                val title = rawTitle?.takeIf { it.isNotEmpty() }
                val rawArtist = intent.getStringExtra("play_music_artist")?.let { it.trim() }
                val artist = rawArtist?.takeIf { it.isNotEmpty() }
                val rawAlbum = intent.getStringExtra("play_music_album")?.let { it.trim() }
                val album = rawAlbum?.takeIf { it.isNotEmpty() }

                // Track id: known keys first, then the first extra whose name looks like an id
                var rid: Long = 0
                var ridFound = false
                // getLongExtra yields 0 when the extra is absent or not a long, so a string-typed
                // id falls through to parseMusicId; the first key in ridKeys order with a positive
                // or parseable id wins.
                for (key in CoverLoader.ridKeys) {
                    val v = intent.getLongExtra(key, 0L).takeIf { it > 0L } ?: AlbumArtLoader.parseMusicId(intent.getStringExtra(key))
                    if (v != null) {
                        rid = v
                        ridFound = true
                        break
                    }
                }
                // Fallback scan: key names are lowercased in Locale.ROOT and matched by substring;
                // positive Long or Int values and parseable strings count, and other types are
                // skipped. If several keys match, Bundle key order decides which is taken, and rid
                // stays 0 when none parses.
                if (!ridFound) {
                    val extras = intent.extras
                    if (extras != null) {
                        for (key in extras.keySet()) {
                            val lower = key.lowercase(Locale.ROOT)
                            if (lower.contains("rid") || lower.contains("music_id") || lower.contains("musicid")) {
                                val parsed = when (val v = extras.get(key)) {
                                    is Long -> v.takeIf { it > 0L }
                                    is Int -> if (v > 0) v.toLong() else null
                                    is String -> AlbumArtLoader.parseMusicId(v)
                                    else -> null
                                }
                                if (parsed != null) {
                                    rid = parsed
                                    break
                                }
                            }
                        }
                    }
                }

                // Album and id alone are not enough; a broadcast must carry a recognised status, a
                // title or an artist.
                if (isPlaying == null && title == null && artist == null) return
                val appContext = context!!.applicationContext
                // A playing status that comes with a title or artist exempts the broadcast from
                // the second, recency-based yield test below.
                val structuralHint = isPlaying == true && (title != null || artist != null)
                val source = MembershipStatus.currentPackage(appContext)
                val activeSource = synchronized(MusicPlaybackState.lock) {
                    MusicPlaybackState.expirePendingState()
                    MusicPlaybackState.activePackage
                }
                // MembershipStatus.currentPackage takes precedence over the active package, and
                // the active package is read only after expirePendingState runs under
                // MusicPlaybackState.lock.
                val conflictingSource = source ?: activeSource
                // Another player is active, or it reported within the last 4 s
                val kuwoStatusShouldYield = conflictingSource != null &&
                        MembershipStatus.isActive(appContext, conflictingSource) && !DoorState.isKuwoPackage(conflictingSource) ||
                        (!structuralHint && source != null && !DoorState.isKuwoPackage(source) &&
                                (activeSource != null && !MembershipStatus.isActive(appContext, activeSource) ||
                                        source.isNotBlank() &&
                                        synchronized(MembershipStatus.lock) {
                                            // This check and the write at the end of this branch
                                            // both hold MembershipStatus.lock, so lastPackage and
                                            // lastUpdateTime are read as a pair; a package last
                                            // seen 4,001 ms ago no longer counts as recent.
                                            source == MembershipStatus.lastPackage &&
                                                    SystemClock.elapsedRealtime() - MembershipStatus.lastUpdateTime <= 4_000L
                                        }))

                // && binds tighter than ||, so the first clause alone yields whenever the
                // conflicting package is active and not one DoorState.isKuwoPackage accepts.
                // Example: source "x" last reported 2 s ago with status 3 yields, but the same
                // source with status 1 and a title skips the second clause.
                if (kuwoStatusShouldYield) {
                    if (Log.isLoggable("KuwoCarPlayerStatus", Log.DEBUG)) {
                        Log.d("KuwoCarPlayerStatus", "ignored kuwo status=$status (other app active)")
                    }
                    return
                }

                // With no resolvable package the broadcast is dropped before any state is written.
                val targetPkg = MembershipStatus.resolvePackage(appContext, MusicPlaybackState.snapshot().packageName) ?: return
                // The id and its package are stored only when an id was found, so an earlier pair
                // survives broadcasts without one.
                if (rid > 0L) {
                    MembershipStatus.lastRid = rid
                    MembershipStatus.ridPackage = targetPkg
                }
                // This snapshot is taken before updateState, so r.title below is the previous
                // title and r.sessionToken the existing token carried over.
                val r = MusicPlaybackState.snapshot()
                val token = r.sessionToken
                // The seventh argument is true exactly when the status was recognised, and the id
                // becomes a key such as "kw_123" for rid 123, or null without an id.
                MusicPlaybackState.updateState(
                    title,
                    artist,
                    targetPkg,
                    token,
                    null,
                    isPlaying,
                    isPlaying != null,
                    if (rid > 0L) "kw_$rid" else null
                )
                val trustedPlayback = isPlaying == true
                // These fields feed the 4-second check above on later broadcasts; a blank package
                // does not overwrite lastPackage, but the timestamp is refreshed either way.
                synchronized(MembershipStatus.lock) {
                    r.sessionToken?.let {
                        MembershipStatus.lastToken = it
                    }
                    targetPkg.takeIf { it.isNotBlank() }?.let {
                        MembershipStatus.lastPackage = it
                    }
                    MembershipStatus.lastUpdateTime = SystemClock.elapsedRealtime()
                }
                // Only a playing status is persisted as the last music package; paused or unknown
                // reports never change the saved preference.
                if (trustedPlayback && targetPkg.isNotBlank()) {
                    appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putString("music_last_package", targetPkg).apply()
                }
                // A new, different title clears lastKey before requestCover runs below; a null
                // title leaves it as it was.
                if (title != null && title != r.title) {
                    CoverLoader.lastKey.set(null)
                }
                MusicPlaybackHub.requestUpdate(false, true)
                if (title != null || artist != null) {
                    CoverLoader.requestCover(appContext, title, artist, album, rid)
                }
                if (Log.isLoggable("KuwoCarPlayerStatus", Log.DEBUG)) {
                    Log.d("KuwoCarPlayerStatus", "status=$status playing=$isPlaying title=$title artist=$artist rid=$rid")
                }
            }
            1 -> {
                // Dispatch is skipped while no listener is registered.
                if (UpdateDispatcher.listenerCount.get() > 0) UpdateDispatcher.dispatchUpdate()
            }
            2 -> handleBluetoothIntent(context, intent)
            3 -> {
                // A missing or negative networkType skips the name update, and an empty name from
                // typeName keeps the previous one; refresh runs in every case.
                val type = intent?.getIntExtra("networkType", -1) ?: -1
                if (type >= 0) {
                    val name = NetworkStatus.typeName(type)
                    if (name.isNotEmpty()) NetworkStatus.networkTypeName = name
                }
                NetworkStatus.refresh()
            }
            4 -> GpsStateHub.refresh()
            5 -> SdCardStatus.refresh()
            6 -> {
                if (intent == null) return
                when (intent.action) {
                    "android.net.wifi.STATE_CHANGE" -> {
                        // From API 33 the typed IntentCompat getter is used; older versions use
                        // the untyped getParcelableExtra.
                        val info = if (Build.VERSION.SDK_INT >= 33) {
                            IntentCompat.getParcelableExtra(intent, "networkInfo", NetworkInfo::class.java)
                        } else {
                            intent.getParcelableExtra<NetworkInfo>("networkInfo")
                        }
                        if (info == null) {
                            WifiStatus.refresh()
                            return
                        }
                        if (info.isConnected) {
                            WifiStatus.connected = true
                            WifiStatus.showConnected()
                            return
                        }
                        // Transitional states such as connecting fall back to a full refresh; only
                        // DISCONNECTED or DISCONNECTING mark Wi-Fi as down.
                        if (info.state != NetworkInfo.State.DISCONNECTED &&
                            info.state != NetworkInfo.State.DISCONNECTING
                        ) {
                            WifiStatus.refresh()
                            return
                        }
                        WifiStatus.connected = false
                        WifiStatus.showDisconnected()
                        // Removing before posting keeps at most one recheck pending, so a burst of
                        // disconnects ends in one check 400 ms after the last.
                        WifiStatus.handler.also { handler ->
                            handler.removeCallbacks(WifiStatus.recheckTask)
                            handler.postDelayed(WifiStatus.recheckTask, 400L)
                        }
                    }
                    "android.net.wifi.RSSI_CHANGED" -> {
                        // Any value other than false, including a state not yet known, shows the
                        // connected icon.
                        if (WifiStatus.connected == false) {
                            WifiStatus.showDisconnected()
                        } else {
                            WifiStatus.showConnected()
                        }
                    }
                    "android.net.wifi.WIFI_STATE_CHANGED" -> {
                        // The values follow WifiManager: 0 and 1 (disabling, disabled) publish an
                        // off state, 3 (enabled) refreshes, and 2 or the default 4 (enabling,
                        // unknown) change nothing.
                        when (intent.getIntExtra("wifi_state", 4)) {
                            0, 1 -> {
                                WifiStatus.connected = false
                                WifiStatus.publish(WifiState(false, false, 0, false))
                            }
                            3 -> WifiStatus.refresh()
                            else -> {}
                        }
                    }
                    else -> WifiStatus.refresh()
                }
            }
            7 -> {
                if (intent != null && intent.action == "com.icoolme.zmweather.WEATHER_DATA") {
                    val json = intent.getStringExtra("WeatherResult")?.let { it.trim() }.orEmpty()
                    if (json.isNotEmpty()) {
                        // When the broadcast gives no context, the helper's stored appContext is
                        // used; with neither available the result is dropped.
                        val appContext = context?.applicationContext ?: IcoolmeWeatherHelper.appContext ?: return
                        IcoolmeWeatherHelper.handleWeatherResult(appContext, json)
                    }
                }
            }
            8 -> {
                if (intent == null) return
                when (intent.action) {
                    "android.intent.action.PACKAGE_ADDED",
                    "android.intent.action.PACKAGE_REMOVED",
                    "android.intent.action.PACKAGE_CHANGED",
                    "android.intent.action.PACKAGE_REPLACED" -> {
                        // A removal that is part of an update is skipped; the same update also
                        // sends added or replaced broadcasts, and those reload the list.
                        if (intent.action == "android.intent.action.PACKAGE_REMOVED" &&
                            intent.getBooleanExtra("android.intent.extra.REPLACING", false)
                        ) {
                            return
                        }
                        // Every cache layer is cleared and loaded is reset before the
                        // RetryRunnable is posted, so the reload that runs later starts from
                        // empty.
                        AppRegistry.appCache().clear()
                        AppListHelper.reload()
                        AppRegistry.cachedApps = null
                        AppRegistry.loaded = false
                        AppRegistry.handler.post(RetryRunnable(20))
                    }
                    else -> {}
                }
            }
            9 -> {
                val launcherContext = ThemeSchedule.appContext ?: return
                // Only theme mode 101 reacts; with no stored appContext or any other mode the
                // broadcast is ignored.
                if (launcherContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt("theme_mode", -1) != 101) {
                    return
                }
                ThemeSchedule.handler.post(ContextTask(launcherContext, 24, intent))
            }
            else -> {
                val launcherContext = ThemeSystem.appContext ?: return
                when (launcherContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt("theme_mode", -1)) {
                    // Modes 1, 2, 100 and 101 ignore this broadcast; an unset mode (-1) or any
                    // other value posts the startup runnable.
                    2, 1, 100, 101 -> return
                    else -> ThemeSystem.handler.post(LauncherStartupRunnable(launcherContext, 2))
                }
            }
        }
    }

    private fun handleBluetoothIntent(context: Context?, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                // EXTRA_STATE is read first, then EXTRA_CONNECTION_STATE, then 0; both
                // DISCONNECTED constants are 0, so a broadcast with neither extra counts as a
                // disconnect and schedules the recheck.
                val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0))
                BluetoothStatus.onProfileStateChanged(state, intent)
                BluetoothStatus.publishState()
                if (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothAdapter.STATE_DISCONNECTED) {
                    BluetoothStatus.handler.also { handler ->
                        handler.removeCallbacks(BluetoothStatus.recheckTask)
                        handler.postDelayed(BluetoothStatus.recheckTask, 400L)
                    }
                }
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra reads as ERROR and, like the turning-on state, only triggers a
                // refresh.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> {
                        // Profiles are bound before the refresh so that it can see them.
                        BluetoothStatus.bindProfiles(BluetoothStatus.appContext)
                        BluetoothStatus.refresh()
                    }
                    BluetoothAdapter.STATE_OFF,
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        // Clearing holds the set's own lock, the same one the ACL branches use
                        // when adding or removing devices.
                        synchronized(BluetoothStatus.connectedDevices) { BluetoothStatus.connectedDevices.clear() }
                        BluetoothStatus.setState(BluetoothState.OFF)
                    }
                    else -> BluetoothStatus.refresh()
                }
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                // publishState runs even when no device address can be read, so the icon is
                // refreshed either way.
                BluetoothStatus.deviceAddress(intent)?.let { device ->
                    synchronized(BluetoothStatus.connectedDevices) { BluetoothStatus.connectedDevices.add(device) }
                }
                BluetoothStatus.publishState()
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                BluetoothStatus.deviceAddress(intent)?.let { device ->
                    synchronized(BluetoothStatus.connectedDevices) { BluetoothStatus.connectedDevices.remove(device) }
                }
                BluetoothStatus.publishState()
                // A lost link also schedules the debounced 400 ms recheck, replacing any one
                // already pending.
                BluetoothStatus.handler.also { handler ->
                    handler.removeCallbacks(BluetoothStatus.recheckTask)
                    handler.postDelayed(BluetoothStatus.recheckTask, 400L)
                }
            }
            else -> BluetoothStatus.refresh()
        }
    }
}
