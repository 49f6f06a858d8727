/*
 * Decides which music source the launcher follows and which packages count as music choices,
 * working from the "launcher_prefs" key "music_app_packages", the installed apps MusicAppFinder
 * finds and MusicAppRegistry's known apps. refreshMusicPackages builds the cached list and set and
 * then sets initialized; most checks call it lazily first, so the first query on any thread does
 * the load. Two sentinel names stand for the built-in player and the vehicle media source, and
 * BYD_MEDIA_PACKAGE is checked as the same vehicle source. validateSelection uses these checks to
 * drop playback state, a pending choice or a pin that no longer qualifies.
 */
package app.music

import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Resolves music app packages: current selection, builtin detection
 * and the configured list of music apps.
 */
object MusicAppResolver {

    /**
     * Sentinel for the built-in player; getCurrentPackage returns it in place of the app's own
     * package name or an active package.
     */
    private const val BUILTIN_LOCAL_MUSIC = "__builtin_local_music__"
    /**
     * Sentinel for the vehicle media source; refreshMusicPackages rewrites stored
     * BYD_MEDIA_PACKAGE entries to this value.
     */
    private const val VEHICLE_MEDIA_PACKAGE = "__vehicle_multimedia__"
    /**
     * Checked alongside VEHICLE_MEDIA_PACKAGE as the same vehicle source, and never selectable as
     * an ordinary app.
     */
    private const val BYD_MEDIA_PACKAGE = "com.fenvevia.mediacenter"

    @Volatile
    var musicPackages: List<String> = emptyList()

    /**
     * Same entries as musicPackages, held as a set for membership checks.
     */
    @Volatile
    var musicPackageSet: Set<String> = emptySet()

    /**
     * True once the "music_app_packages" key exists at all, even with a blank value; while false,
     * the checks fall back to permissive defaults or the registry.
     */
    @Volatile
    var hasStoredPackages: Boolean = false

    /**
     * Guards the lazy first load: every check that tests it calls refreshMusicPackages while it is
     * false.
     */
    @Volatile
    var initialized: Boolean = false

    /**
     * Holds SystemClock.elapsedRealtime() from the last refresh or notifyChanged; nothing in this
     * object reads it.
     */
    @Volatile
    var lastRefreshTime: Long = 0

    // ==================== Current Package ====================

    fun getCurrentPackage(context: Context): String? {
        // Priority order is the explicit selection, then the pinned package, then
        // "music_last_package"; the first that is present decides, and only the last one is
        // checked against the music list.
        val selected = MembershipStatus.getSelectedPackage(context)
        if (selected != null) {
            val trimmed = selected.trim()
            // A selection equal to the app's own package name, even with surrounding spaces, means
            // the built-in player; any other value is returned untrimmed.
            return if (trimmed.isNotEmpty() && trimmed == context.applicationContext.packageName) {
                BUILTIN_LOCAL_MUSIC
            } else selected
        }

        val pinned = MusicPlaybackState.getPinnedPackage(context)
        if (pinned != null) {
            return if (MembershipStatus.isActivePackage(context, pinned)) BUILTIN_LOCAL_MUSIC else pinned
        }

        // A missing, empty or blank stored value ends the lookup with null through the elvis
        // return.
        val lastPkg = context.applicationContext
            .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_package", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { it.isNotBlank() }
            ?: return null

        // A remembered active package wins only while the built-in entry is on the music list;
        // otherwise isSelectableMusicPackage below also rejects it, so null is returned.
        if (MembershipStatus.isActivePackage(context, lastPkg) && isMusicPackage(context, BUILTIN_LOCAL_MUSIC)) {
            return BUILTIN_LOCAL_MUSIC
        }

        val trimmedLast = lastPkg.trim()
        // Either vehicle name maps to VEHICLE_MEDIA_PACKAGE while the vehicle source is enabled;
        // when it is disabled the final check returns null, since vehicle names are never
        // selectable.
        if ((trimmedLast == VEHICLE_MEDIA_PACKAGE || trimmedLast == BYD_MEDIA_PACKAGE) &&
            isVehicleMultimediaEnabled(context)
        ) {
            return VEHICLE_MEDIA_PACKAGE
        }

        // Any other remembered app is returned only if it still passes isSelectableMusicPackage,
        // else null.
        return lastPkg.takeIf { isSelectableMusicPackage(context, it) }
    }

    /**
     * Reads the pinned package first and the remembered last package second; the explicit
     * selection that getCurrentPackage checks is not consulted here.
     */
    fun isUsingBuiltinMusic(context: Context): Boolean {
        // Without the built-in entry on the music list the answer is false whatever is pinned.
        if (!isMusicPackage(context, BUILTIN_LOCAL_MUSIC)) return false

        val pinned = MusicPlaybackState.getPinnedPackage(context)
        if (pinned != null) {
            return MembershipStatus.isActivePackage(context, pinned)
        }

        val lastPkg = context.applicationContext
            .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_package", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { it.isNotBlank() }

        if (lastPkg != null) {
            val trimmed = lastPkg.trim()
            // A remembered vehicle source means the built-in player is not in use.
            if (trimmed == VEHICLE_MEDIA_PACKAGE || trimmed == BYD_MEDIA_PACKAGE) return false
            return MembershipStatus.isActivePackage(context, lastPkg)
        }

        // With no pin and no remembered package, the built-in player is assumed.
        return true
    }

    // ==================== Music Package Checks ====================

    fun isMusicPackage(context: Context, packageName: String): Boolean {
        // Without a stored list, active, vehicle and registry-known packages all count; with one,
        // the stored set decides.
        if (!initialized) refreshMusicPackages(context)

        // For an active package the answer is whether any stored entry also passes
        // isActivePackage.
        if (MembershipStatus.isActivePackage(context, packageName)) {
            if (!hasStoredPackages) return true
            return musicPackageSet.any { MembershipStatus.isActivePackage(context, it) }
        }

        // Either vehicle name counts when the set holds either vehicle name, so a list holding
        // only BYD_MEDIA_PACKAGE still accepts VEHICLE_MEDIA_PACKAGE.
        if (packageName.trim() == VEHICLE_MEDIA_PACKAGE || packageName.trim() == BYD_MEDIA_PACKAGE) {
            return if (hasStoredPackages) {
                musicPackageSet.any { it.trim() == VEHICLE_MEDIA_PACKAGE || it.trim() == BYD_MEDIA_PACKAGE }
            } else true
        }

        if (!hasStoredPackages) {
            if (!MusicAppRegistry.isMusicPackage(packageName)) return false
            return true
        }

        // Stored entries are matched through MusicAppRegistry.isSameMusicApp rather than by
        // equality.
        return musicPackageSet.any { MusicAppRegistry.isSameMusicApp(it, packageName) }
    }

    fun isSelectableMusicPackage(context: Context, packageName: String): Boolean {
        // Vehicle names are rejected before any loading, even while the vehicle source is enabled.
        if (packageName.trim() == VEHICLE_MEDIA_PACKAGE || packageName.trim() == BYD_MEDIA_PACKAGE) return false

        if (!initialized) refreshMusicPackages(context)

        // Active packages stand for the built-in player and are selectable exactly when the
        // built-in entry is on the list.
        if (MembershipStatus.isActivePackage(context, packageName)) {
            return isMusicPackage(context, BUILTIN_LOCAL_MUSIC)
        }

        // Cheap name tests come first; the two run blocks query PackageManager only if every
        // earlier test failed, because || short-circuits.
        val looksSelectable = packageName.isNotBlank() && (
            MembershipStatus.isActivePackage(context, packageName) ||
                packageName.trim() == VEHICLE_MEDIA_PACKAGE ||
                packageName.trim() == BYD_MEDIA_PACKAGE ||
                MusicAppRegistry.isMusicPackage(packageName) ||
                MusicAppFinder.isMusicPackage(packageName) ||
                run {
                    val packageManager = context.applicationContext.packageManager
                    // A package that is not installed throws NameNotFoundException; runCatching
                    // turns it into a null label that is passed on to isMusicLabel.
                    val label = runCatching {
                        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0))
                    }.getOrNull()
                    MusicAppFinder.isMusicLabel(label)
                } ||
                run {
                    val packageManager = context.applicationContext.packageManager
                    runCatching {
                        // Looks for an ACTION_MAIN activity with CATEGORY_APP_MUSIC owned by this
                        // package; any exception counts as false.
                        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC)
                        packageManager.queryIntentActivities(intent, 0)
                            .any { it.activityInfo.packageName == packageName }
                    }.getOrDefault(false)
                }
            )

        // Passing these heuristics is necessary but not enough: the list, or the registry when
        // none is stored, still has the last word.
        if (!looksSelectable) return false
        // Without a stored list only registry-known apps qualify, so an app found only by label or
        // intent category is rejected.
        if (!hasStoredPackages) return MusicAppRegistry.isMusicPackage(packageName)
        return isMusicPackage(context, packageName)
    }

    /**
     * The vehicle source is on by default until a list is stored; after that it needs either
     * vehicle name in the set.
     */
    fun isVehicleMultimediaEnabled(context: Context): Boolean {
        if (!initialized) refreshMusicPackages(context)
        if (!hasStoredPackages) return true
        return musicPackageSet.any {
            it.trim() == VEHICLE_MEDIA_PACKAGE || it.trim() == BYD_MEDIA_PACKAGE
        }
    }

    // ==================== Validation ====================

    fun validateSelection(context: Context) {
        // Drops each remembered choice that is no longer selectable: current playback, the pending
        // choice, the pin and, through refreshState, the last package. Each shared object is
        // changed under its own lock.
        val appContext = context.applicationContext
        // All playback fields are cleared together under stateLock, so code holding the same lock
        // never sees a title left over without its package.
        synchronized(MusicPlaybackState.stateLock) {
            val pkg = MusicPlaybackState.currentPackage?.takeIf { it.isNotBlank() }
            // isSelectableMusicPackage may run the first load here, doing prefs and PackageManager
            // work while stateLock is held.
            if (pkg != null && !isSelectableMusicPackage(appContext, pkg)) {
                MusicPlaybackState.title = null
                MusicPlaybackState.artist = null
                MusicPlaybackState.currentPackage = null
                MusicPlaybackState.album = null
                MusicPlaybackState.artwork = null
                MusicPlaybackState.mediaId = null
                MusicPlaybackState.sourceName = null
                MusicPlaybackState.durationMs = 0L
                MusicPlaybackState.positionMs = 0L
                MusicPlaybackState.positionUpdatedAt = 0L
                MusicPlaybackState.playbackState = null
                MusicPlaybackState.lastUpdatedAt = 0L
            }
        }

        synchronized(MembershipStatus.lock) {
            // A pending choice that is no longer selectable is discarded along with its label and
            // timestamp.
            val pending = MembershipStatus.pendingPackage?.takeIf { it.isNotBlank() }
            if (pending != null && !isSelectableMusicPackage(appContext, pending)) {
                MembershipStatus.pendingPackage = null
                MembershipStatus.pendingLabel = null
                MembershipStatus.pendingSince = 0L
            }
        }

        // Loads the pin before pinnedPackage is read; the check below depends on that order.
        MusicPlaybackState.loadPinnedPackage(appContext)
        val pinned = MusicPlaybackState.pinnedPackage
        if (pinned != null && !isSelectableMusicPackage(appContext, pinned)) {
            MusicPlaybackState.clearPinnedPackage(appContext)
        }

        val lastContext = appContext.applicationContext
        val lastPkg = lastContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("music_last_package", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Vehicle names are exempt because isSelectableMusicPackage rejects them, so without this
        // test a remembered vehicle source would always trigger refreshState.
        val isVehicle = lastPkg != null &&
            (lastPkg.trim() == VEHICLE_MEDIA_PACKAGE || lastPkg.trim() == BYD_MEDIA_PACKAGE)
        if (lastPkg != null && !isVehicle && !isSelectableMusicPackage(lastContext, lastPkg)) {
            // The stale last package is not cleared here; MembershipStatus.refreshState is called
            // instead.
            MembershipStatus.refreshState(lastContext)
        }
    }

    // ==================== Refresh ====================

    fun refreshMusicPackages(context: Context) {
        // With no stored value or a blank one, it derives defaults from installed apps; otherwise
        // it cleans the stored value. It then runs the one-time migration and publishes the
        // result.
        val appCtx = context.applicationContext
        val prefs = appCtx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // contains() rather than a null check: an empty stored string still counts as stored and
        // makes the checks strict, while the list itself is rebuilt from defaults below.
        hasStoredPackages = prefs.contains("music_app_packages")
        val stored = prefs.getString("music_app_packages", null)

        // Every non-sentinel entry in the result comes from this set of installed packages.
        val detectedSet = MusicAppFinder.findMusicApps(appCtx)
            .map { it.activityInfo.packageName }
            .distinct()
            .toSet()

        val list = if (stored.isNullOrBlank()) {
            // Example: knownPackages [A, B], installed {b2, a1, x}, with a1 matching A, b2
            // matching B and x a registry music package, gives [BUILTIN, VEHICLE, a1, b2, x].
            val defaults = listOf(
                BUILTIN_LOCAL_MUSIC,
                VEHICLE_MEDIA_PACKAGE
            )
            // Installed packages matching each known music app, in registry order
            val expanded = LinkedHashSet<String>()
            val matched = ArrayList<String>()
            // expanded keeps an installed package from being claimed by two registry entries; the
            // first matching known package wins.
            for (pkg in MusicAppRegistry.knownPackages) {
                detectedSet.asSequence()
                    .filter { it !in expanded && MusicAppRegistry.isSameMusicApp(pkg, it) }
                    .forEach {
                        matched.add(it)
                        expanded.add(it)
                    }
            }
            // Sentinels and vehicle names are left out so they are not added a second time behind
            // the defaults.
            val remaining = detectedSet.filter {
                it !in expanded &&
                    it.trim() != BUILTIN_LOCAL_MUSIC &&
                    it.trim() != VEHICLE_MEDIA_PACKAGE &&
                    it.trim() != BYD_MEDIA_PACKAGE &&
                    MusicAppRegistry.isMusicPackage(it)
            }
            defaults + matched + remaining
        } else {
            // Entries are split on "|", trimmed and emptied ones dropped; vehicle names are
            // unified, aliases resolved, uninstalled apps removed, then duplicates. Example: "
            // A||__vehicle_multimedia__|A " gives [A, VEHICLE] if A is installed and resolveAlias
            // keeps it.
            val parsed = stored.split("|")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map {
                    if (it.trim() == VEHICLE_MEDIA_PACKAGE || it.trim() == BYD_MEDIA_PACKAGE)
                        VEHICLE_MEDIA_PACKAGE else it
                }
                .map { MembershipStatus.resolveAlias(appCtx, it) }
                .filter { it.trim() == BUILTIN_LOCAL_MUSIC || it.trim() == VEHICLE_MEDIA_PACKAGE
                    || it.trim() == BYD_MEDIA_PACKAGE || detectedSet.contains(it) }
                .distinct()
            parsed
        }

        // One-time migration: add installed packages of the same music apps,
        // then mark the stored list as exact.
        val normalized = if (hasStoredPackages && !prefs.getBoolean("music_picker_exact_packages", false)) {
            // Runs only while "music_picker_exact_packages" is unset. Each real entry is followed
            // by installed packages of the same app not yet present, sentinels are not expanded,
            // and writing the flag makes later refreshes keep the list as stored.
            val result = LinkedHashSet<String>()
            for (pkg in list) {
                result.add(pkg)
                if (pkg.trim() == VEHICLE_MEDIA_PACKAGE || pkg.trim() == BYD_MEDIA_PACKAGE
                    || pkg.trim() == BUILTIN_LOCAL_MUSIC) continue
                detectedSet.asSequence()
                    .filter { it != pkg && it !in result && MusicAppRegistry.isSameMusicApp(pkg, it) }
                    .forEach { result.add(it) }
            }
            val migrated = result.toList()
            // apply() writes in the background; the fields set below already hold the migrated
            // list.
            prefs.edit()
                .putString("music_app_packages", migrated.joinToString("|"))
                .putBoolean("music_picker_exact_packages", true)
                .apply()
            migrated
        } else list

        musicPackages = normalized
        musicPackageSet = normalized.toSet()

        // Real app packages only; builtin and vehicle entries are left out
        MusicAppRegistry.selectedPackages = normalized.filter {
            // An empty filtered list is published as null through takeIf.
            it.trim() != VEHICLE_MEDIA_PACKAGE && it.trim() != BYD_MEDIA_PACKAGE &&
                it.trim() != BUILTIN_LOCAL_MUSIC
        }.takeIf { it.isNotEmpty() }

        // initialized is written after the lists, so through @Volatile a thread that sees it true
        // also sees those lists.
        initialized = true
        lastRefreshTime = SystemClock.elapsedRealtime()
    }

    /**
     * Loads on first use; afterwards it returns the cache until refreshMusicPackages runs again.
     */
    fun getMusicPackages(context: Context): List<String> {
        if (!initialized) refreshMusicPackages(context)
        return musicPackages
    }

    // ==================== Package Validation ====================

    fun isPackageUsable(context: Context, pkg: String?): Boolean {
        // Active packages are usable outright. Any other non-empty, non-vehicle name that is not
        // active even after trimming is rejected; null, empty and vehicle names fall through to
        // isUsingBuiltinMusic.
        if (MembershipStatus.isActivePackage(context, pkg)) return true
        val trimmed = pkg?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            val isVehicle = trimmed.trim() == VEHICLE_MEDIA_PACKAGE || trimmed.trim() == BYD_MEDIA_PACKAGE
            if (!isVehicle && !MembershipStatus.isActivePackage(context, trimmed)) return false
        }
        return isUsingBuiltinMusic(context)
    }

    // ==================== Names other parts use ====================

    var packages: List<String>
        get() = musicPackages
        set(value) { musicPackages = value }

    /**
     * Like packages, a direct window onto the cached field; setting it changes neither initialized
     * nor musicPackages.
     */
    var packageSet: Set<String>
        get() = musicPackageSet
        set(value) { musicPackageSet = value }

    /**
     * Reports only whether a load has happened and never triggers one.
     */
    val isReady: Boolean get() = initialized
    /**
     * Returns the cache without loading, so it stays empty until a refresh or the packages setter
     * fills it.
     */
    val cachedMusicPackages: List<String> get() = musicPackages

    /** Set when the picker edits the list in memory. */
    @Volatile
    var dirty: Boolean = false

    /** Until this uptime the built-in player counts as the target even before it publishes. */
    @Volatile
    var localMusicGraceUntil: Long = 0L

    /**
     * Same lazy load the checks do, for callers that want the list ready ahead of time.
     */
    fun ensureLoaded(context: Context) {
        if (!initialized) refreshMusicPackages(context)
    }

    /** The picker stored a new list: it now counts as stored, and the hub rebuilds. */
    fun notifyChanged(context: Context) {
        // Prefs are not reread here, so the cached fields keep whatever they already hold; only
        // the flags and timestamp change before the hub update.
        hasStoredPackages = true
        initialized = true
        dirty = false
        lastRefreshTime = SystemClock.elapsedRealtime()
        MusicPlaybackHub.requestUpdate(false, false)
    }

    /** Other apps' media sessions can be read (the notification listener is granted). */
    fun isConnected(context: Context): Boolean = AppLabelFormatter.isPlaybackAllowed(context)

    /**
     * Each of these one-line functions forwards unchanged to an existing check.
     */
    fun isVehicleMediaEnabled(context: Context): Boolean = isVehicleMultimediaEnabled(context)

    fun isPackageAvailable(context: Context, pkg: String): Boolean = isSelectableMusicPackage(context, pkg)

    /**
     * Takes no context and does not load the list.
     */
    fun isBuiltInPlayer(pkg: String?): Boolean = MembershipStatus.isLocalPlayerPackage(pkg)

    fun isLocalMusicTarget(context: Context, pkg: String?): Boolean = MembershipStatus.isActivePackage(context, pkg)

    fun hasLocalMusic(context: Context): Boolean = isMusicPackage(context, BUILTIN_LOCAL_MUSIC)

    fun hasLocalLibrary(context: Context): Boolean = hasLocalMusic(context)

    fun hasVehicleMedia(context: Context): Boolean = isVehicleMultimediaEnabled(context)

    /** The followed package is the built-in player, which takes the card's transport actions. */
    fun isSourceAppAvailable(context: Context, pkg: String?): Boolean = MembershipStatus.isActivePackage(context, pkg)

    /** Play/pause for the followed third-party player: its session, else the media key. */
    fun sendToggle(context: Context) {
        val controls = ThirdPartySessionWatch.controller
        if (controls == null) {
            AppLabelFormatter.togglePlayFallback(context)
            return
        }
        // Any state other than STATE_PLAYING, a null state included, sends play.
        if (controls.playbackState?.state == android.media.session.PlaybackState.STATE_PLAYING) {
            controls.transportControls.pause()
        } else {
            controls.transportControls.play()
        }
    }

    fun sendNext(context: Context) {
        // skipToNext returns Unit, so the elvis fallback runs only when there is no controller.
        ThirdPartySessionWatch.controller?.transportControls?.skipToNext() ?: AppLabelFormatter.skipNextFallback(context)
    }

    /** The package is on the chosen music list. */
    fun isSelected(context: Context, pkg: String): Boolean {
        // Exact name match against the set, without the app matching or vehicle-name pairing that
        // isMusicPackage uses.
        if (!initialized) refreshMusicPackages(context)
        return musicPackageSet.contains(pkg)
    }

    /** The vehicle's own player is one of the music choices. */
    fun isDeskAvailable(context: Context): Boolean = isMusicPackage(context, VEHICLE_MEDIA_PACKAGE)

    /** The built-in player takes transport commands for this package. */
    fun isPackageReady(context: Context, pkg: String?): Boolean = isPackageUsable(context, pkg)

    /**
     * Reloads whether or not initialized is already set.
     */
    fun refresh(context: Context) = refreshMusicPackages(context)
}

/** The availability checks under the name the music card uses. */
typealias LocalMusicAvailability = MusicAppResolver
