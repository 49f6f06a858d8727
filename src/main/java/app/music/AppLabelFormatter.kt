package app.music

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.session.MediaSessionManager
import androidx.core.app.NotificationManagerCompat
import android.media.session.MediaSession
import android.view.KeyEvent

/**
 * Which media session the hub treats as the built-in player's (the token and package the local
 * player last published, and when), and the media-key fallbacks for other players.
 */
object AppLabelFormatter {
    val lock = Any()
    @Volatile var sessionToken: MediaSession.Token? = null
    @Volatile var packageName: String? = null
    @Volatile var updatedAt = 0L

    /** Sends the media key to whichever app holds the media buttons, when no session was found. */
    fun skipNextFallback(context: Context) = sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT)

    fun skipPrevFallback(context: Context) = sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)

    fun togglePlayFallback(context: Context) = sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)

    private fun sendMediaKey(context: Context, keyCode: Int) {
        val audio = context.applicationContext.getSystemService(AudioManager::class.java) ?: return
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    // ── package ids ────────────────────────────────────────────────────

    private const val BUILTIN_ID = "__builtin_local_music__"
    private const val VEHICLE_ID = "__vehicle_multimedia__"
    private const val VEHICLE_PACKAGE = "com.fenvevia.mediacenter"
    private const val LISTENER_SERVICE = "com.fenvevia.qiangu.launcher.DeskMediaControllerService"

    /** The open-music job's test for a name that stands for the vehicle's own multimedia, not an app. */
    fun isBlankName(name: String?): Boolean = isMultimediaId(name)

    fun isLocalMusicId(id: String?): Boolean = id?.trim() == BUILTIN_ID

    fun isMultimediaId(id: String?): Boolean = id?.trim().let { it == VEHICLE_ID || it == VEHICLE_PACKAGE }

    fun isVehicleMediaPackage(packageName: String?): Boolean = isMultimediaId(packageName)

    fun isMultimediaPackage(context: Context, packageName: String?): Boolean = isMultimediaId(packageName)

    /** This app's own player, by package name or by the built-in marker. */
    fun isBuiltinPlayer(context: Context, packageName: String?): Boolean {
        val p = packageName?.trim().orEmpty()
        return p.isNotEmpty() && (p == BUILTIN_ID || p == context.applicationContext.packageName)
    }

    fun isBuiltInPlayer(context: Context, packageName: String?): Boolean = isBuiltinPlayer(context, packageName)

    fun isInternalPlayer(context: Context, packageName: String?): Boolean = isBuiltinPlayer(context, packageName)

    fun isLocalMusicPackage(context: Context, packageName: String?): Boolean = isBuiltinPlayer(context, packageName)

    /** One id per player: the built-in marker for this app, one vehicle id for both vehicle names. */
    fun canonicalId(context: Context, id: String?): String {
        val t = id?.trim().orEmpty()
        return when {
            isBuiltinPlayer(context, t) -> BUILTIN_ID
            isMultimediaId(t) -> VEHICLE_ID
            else -> t
        }
    }

    /** The same player: equal names, one app's packages, or the built-in marker and this app's package. */
    fun isSamePackageFamily(context: Context, first: String, second: String): Boolean =
        MusicAppRegistry.isSameMusicApp(first, second)

    fun isSameFamily(context: Context, first: String, second: String): Boolean = isSamePackageFamily(context, first, second)

    // ── media-session access ───────────────────────────────────────────

    /** The notification listener that lets the launcher read other apps' media sessions. */
    fun listenerName(context: Context): String = ComponentName(context.applicationContext.packageName, LISTENER_SERVICE).flattenToString()

    fun isNotificationListenerEnabled(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context.applicationContext).contains(context.applicationContext.packageName)

    /** True once media sessions can be read (the listener is enabled). */
    fun isReady(context: Context): Boolean = isNotificationListenerEnabled(context)

    /** Some other app's media session is playing (the vehicle's own player is not another app). */
    fun hasActiveMediaSession(context: Context): Boolean = activeControllers(context).any {
        it.packageName != context.applicationContext.packageName && !isMultimediaId(it.packageName) &&
            it.playbackState?.state == android.media.session.PlaybackState.STATE_PLAYING
    }

    // ---- the hub's session selection and last-state persistence ----

    /** Set once reading media sessions became allowed, and when; cleared when it is revoked. */
    @Volatile var playbackAllowedLatched = false
    @Volatile var playbackAllowedSince = 0L
    /** The music package the user last played, kept across the hub's rebuilds. */
    @Volatile var storedPackage: String? = null
    @Volatile var storedTime = 0L
    /** Until this uptime the hub keeps the selection it has (set after a picker launch). */
    @Volatile var suppressUntil = 0L
    @Volatile private var lastState: MusicPlaybackSnapshot? = null

    fun prepare(context: Context) {
        val last = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_package", null)?.trim()?.takeIf { it.isNotEmpty() }
        synchronized(lock) {
            if (storedPackage == null) storedPackage = last
            storedTime = android.os.SystemClock.elapsedRealtime()
        }
    }

    /** Media sessions of other apps can be read only while the notification listener is granted. */
    fun isPlaybackAllowed(context: Context): Boolean = isNotificationListenerEnabled(context)

    fun isSupported(context: Context): Boolean = isPlaybackAllowed(context)

    /** The shell command that grants this app's notification listener (run through the local ADB). */
    fun adbGrantCommand(context: Context): String = "cmd notification allow_listener " + listenerName(context)

    fun supportCommand(context: Context): String = adbGrantCommand(context)

    /** The selected music app; the vehicle's own player (last used) is no app selection. */
    fun readSelectedPackage(context: Context): String? =
        MusicAppResolver.getCurrentPackage(context)?.trim()?.takeIf { it.isNotEmpty() && !isMultimediaId(it) }

    fun getStoredPackage(context: Context): String? = storedPackage
        ?: context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_package", null)?.trim()?.takeIf { it.isNotEmpty() }

    fun getBuiltinPackage(context: Context): String = context.applicationContext.packageName

    fun isUsable(context: Context, packageName: String): Boolean = MusicAppResolver.isPackageUsable(context, packageName)

    private fun activeControllers(context: Context): List<android.media.session.MediaController> {
        val app = context.applicationContext
        val manager = app.getSystemService(MediaSessionManager::class.java) ?: return emptyList()
        return try {
            manager.getActiveSessions(ComponentName(app.packageName, LISTENER_SERVICE))
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    fun hasMediaSession(context: Context, packageName: String): Boolean =
        activeControllers(context).any { it.packageName == packageName.trim() }

    /**
     * The session the hub follows: the selected app's session; with [preferActive], a playing
     * session of another app wins over an idle selected one. With nothing playing, the session
     * followed now stays while it is listed: with [preferActive] before any other, else after the
     * selected one.
     */
    fun selectController(context: Context, preferActive: Boolean): android.media.session.MediaController? {
        val own = context.applicationContext.packageName
        // The vehicle's own player is followed as the vehicle source, not as another app.
        val sessions = activeControllers(context).filter { it.packageName != own && !isMultimediaId(it.packageName) }
        if (sessions.isEmpty()) return null
        val selected = readSelectedPackage(context)
        val selectedSession = sessions.firstOrNull { it.packageName == selected }
        val playing = sessions.firstOrNull { it.playbackState?.state == android.media.session.PlaybackState.STATE_PLAYING }
        val followedPackage = ThirdPartySessionWatch.controller?.packageName ?: MusicPlaybackState.currentPackage
        val followed = sessions.firstOrNull { it.packageName == followedPackage }
        return if (preferActive) playing ?: followed ?: selectedSession ?: sessions.first()
        else selectedSession ?: playing ?: followed ?: sessions.first()
    }

    /** Forgets a stored package that is no longer installed. */
    fun validateSelection(context: Context) {
        val pkg = storedPackage ?: return
        val installed = try {
            context.applicationContext.packageManager.getPackageInfo(pkg, 0); true
        } catch (e: Exception) {
            isLocalMusicId(pkg) || isMultimediaId(pkg)
        }
        if (!installed) synchronized(lock) { if (storedPackage == pkg) storedPackage = null }
    }

    /** True while the followed third-party session's state is STATE_PLAYING. */
    fun inspectConnection(context: Context): Boolean =
        ThirdPartySessionWatch.controller?.playbackState?.state == android.media.session.PlaybackState.STATE_PLAYING

    /** True when the followed third-party session or the vehicle's session takes transport commands. */
    fun isRemoteTransportReady(context: Context): Boolean =
        ThirdPartySessionWatch.controller != null || MediaControlGate.findSessionController(context) != null

    fun resolveAppLabel(context: Context, packageName: String?): String? {
        val pkg = packageName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val pm = context.applicationContext.packageManager
        return try {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (e: Exception) {
            null
        }
    }

    /** The package the label source keeps (the last music app), next after the current one. */
    fun getLabel(context: Context): String? = getStoredPackage(context)

    /** A state with a title line is worth showing again after a restart. */
    fun isStateSettled(state: MusicPlaybackSnapshot): Boolean = state.navBarTitleLine.isNotBlank()

    fun shouldPersist(state: MusicPlaybackSnapshot): Boolean = isStateSettled(state)

    fun saveLastState(context: Context, state: MusicPlaybackSnapshot) {
        lastState = state
        PlaybackStateSaver(context, state, 0).run()
    }

    fun readLastState(context: Context): MusicPlaybackSnapshot? = lastState

    /** Fills what [next] lacks (title, cover, app label) from [previous]. */
    fun mergeStates(context: Context, previous: MusicPlaybackSnapshot, next: MusicPlaybackSnapshot): MusicPlaybackSnapshot =
        next.copy(
            cover = next.cover ?: previous.cover,
            navBarTitleLine = next.navBarTitleLine.ifBlank { previous.navBarTitleLine },
            thirdPartyAppLabel = next.thirdPartyAppLabel ?: previous.thirdPartyAppLabel,
        )

    fun currentSnapshot(context: Context): MusicPlaybackSnapshot? {
        MusicPlaybackHub.init(context)
        return MusicPlaybackHub.getCurrentState()
    }

    fun buildSnapshot(context: Context): MusicPlaybackSnapshot? = currentSnapshot(context)

    /**
     * A row label: when another listed package belongs to the same music app, the package name
     * is added so the two rows can be told apart.
     */
    fun format(context: Context, packageName: String, label: String, packageNames: List<String>): String {
        val twin = packageNames.any { it != packageName && MusicAppRegistry.isSameMusicApp(it, packageName) }
        return if (twin) "$label ($packageName)" else label
    }

    /**
     * The AutoSdk package to bind for [packageName]: itself when it carries the service, else the
     * first installed Kuwo car edition that does; null when none does.
     */
    fun resolveAutoPackage(context: Context, packageName: String): String? {
        if (AutoSdkClient.hasAutoSdkService(context, packageName)) return packageName
        return DoorState.autoSdkPackages.firstOrNull { AutoSdkClient.hasAutoSdkService(context, it) }
    }

    /** The vehicle's own player, under the id the source menu gives it. */
    fun isSourceSelf(id: String?): Boolean = isMultimediaId(id)

    /** The second line of a source row: a name for the built-in and vehicle players, else the package. */
    fun subtitleOf(context: Context, id: String): String = when {
        isLocalMusicId(id) -> context.getString(2131821323)
        isMultimediaId(id) -> VEHICLE_PACKAGE
        else -> id
    }

    /** The first line of a source row, told apart from a twin app in [ids]. */
    fun labelFor(context: Context, id: String, subtitle: String?, ids: List<String>): String {
        val label = when {
            isLocalMusicId(id) -> subtitle ?: context.getString(2131821323)
            isMultimediaId(id) -> resolveAppLabel(context, VEHICLE_PACKAGE) ?: subtitle ?: id
            else -> resolveAppLabel(context, id) ?: id
        }
        return format(context, id, label, ids)
    }

    /** The installed package behind an id: this app for the built-in marker. */
    fun resolveRealPackage(context: Context, id: String): String =
        if (isLocalMusicId(id)) context.applicationContext.packageName else id

    /** The built-in player is opened inside the launcher, never through a launch intent. */
    fun isBlockedPackage(context: Context, packageName: String): Boolean = isBuiltinPlayer(context, packageName)

    /** After the selection moved to another app, the selected app replaces the stored last one. */
    fun launchMusicFallback(context: Context) {
        val selected = readSelectedPackage(context) ?: return
        synchronized(lock) {
            storedPackage = selected
            storedTime = android.os.SystemClock.elapsedRealtime()
        }
    }
}
