package app.music

import android.content.Context
import android.media.session.MediaSession
import android.media.session.PlaybackState

/**
 * Which music package is in play: the built-in player's ids, the picker's pending choice, and
 * what the Kuwo status receiver last recorded (package, session token, track id and when).
 */
object MembershipStatus {
    private const val BUILTIN_ID = "__builtin_local_music__"
    private const val OWN_PACKAGE = "com.fenvevia.qiangu.launcher"
    private const val VEHICLE_ID = "__vehicle_multimedia__"
    private const val VEHICLE_PACKAGE = "com.fenvevia.mediacenter"

    val lock = Any()

    /** A package chosen in the picker whose own session has not shown up yet. */
    @Volatile var pendingPackage: String? = null
    @Volatile var pendingLabel: String? = null
    @Volatile var pendingSince = 0L

    /** Written by the Kuwo status receiver under [lock]; times are elapsedRealtime. */
    @Volatile var lastPackage: String? = null
    @Volatile var lastUpdateTime = 0L
    @Volatile var lastToken: MediaSession.Token? = null
    @Volatile var lastRid = 0L
    @Volatile var ridPackage: String? = null

    fun getSelectedPackage(context: Context): String? =
        synchronized(lock) { pendingPackage?.takeIf { it.isNotBlank() } }

    /** The built-in player, by marker or by this app's package. */
    fun isActivePackage(context: Context, packageName: String?): Boolean =
        AppLabelFormatter.isBuiltinPlayer(context, packageName)

    fun isLocalPlayerPackage(packageName: String?): Boolean {
        val p = packageName?.trim().orEmpty()
        return p == BUILTIN_ID || p == OWN_PACKAGE
    }

    /** The vehicle's own media ids are never third-party music apps. */
    fun isExcludedPackage(packageName: String?): Boolean {
        val p = packageName?.trim().orEmpty()
        return p == VEHICLE_ID || p == VEHICLE_PACKAGE
    }

    fun isCarPackage(packageName: String?): Boolean = DoorState.matchesPackage(packageName)

    fun isSameApp(first: String, second: String): Boolean =
        first.samePackageFamily(second) || (first.isKuwoPackage() && second.isKuwoPackage())

    /** Ids that stand for a player rather than a package: the built-in and the vehicle ones. */
    fun isSpecialPackage(packageName: String?): Boolean =
        isLocalPlayerPackage(packageName) || isExcludedPackage(packageName)

    fun matchesSpecialPackage(first: String, second: String): Boolean = specialId(first) == specialId(second)

    private fun specialId(packageName: String): String = when {
        isLocalPlayerPackage(packageName) -> BUILTIN_ID
        isExcludedPackage(packageName) -> VEHICLE_ID
        else -> packageName.trim()
    }

    /** This app's package stands for the built-in player in the stored lists. */
    fun resolveAlias(context: Context, packageName: String): String =
        if (isActivePackage(context, packageName)) BUILTIN_ID else packageName

    /** Forgets a last package that can no longer be selected. */
    fun refreshState(context: Context) {
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .edit().remove("music_last_package").apply()
        synchronized(lock) {
            lastPackage = null
            lastUpdateTime = 0L
        }
    }

    /** The package of the third-party session the hub follows. */
    fun currentPackage(context: Context): String? =
        ThirdPartySessionWatch.controller?.packageName?.takeIf { it.isNotBlank() }

    /** True while [packageName]'s media session is playing. */
    fun isActive(context: Context, packageName: String): Boolean {
        val controller = ThirdPartySessionWatch.controller?.takeIf { it.packageName == packageName }
            ?: AppLabelFormatter.selectController(context, true)?.takeIf { it.packageName == packageName }
            ?: return false
        return controller.playbackState?.state == PlaybackState.STATE_PLAYING
    }

    /**
     * The Kuwo package a status broadcast belongs to: the given one when it is Kuwo, else an
     * installed Kuwo car edition; null when none is installed.
     */
    fun resolvePackage(context: Context, packageName: String?): String? {
        if (packageName != null && packageName.isKuwoPackage()) return packageName
        val pm = context.applicationContext.packageManager
        return DoorState.autoSdkPackages.firstOrNull { pm.getLaunchIntentForPackage(it) != null }
    }

    /** The built-in player opens inside the launcher instead of as an app. */
    /** The saved boot media source; an unknown or missing value gives the first one. */
    fun bootSource(context: Context): PanelType {
        val saved = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getString("media_boot_source", null)
        return PanelType.values().firstOrNull { it.source_str == saved } ?: PanelType.values()[0]
    }

    fun shouldOpenInLauncher(context: Context, packageName: String): Boolean = isActivePackage(context, packageName)
}
