package app.music

/** The package tables of MusicAppRegistry.kt, reached the way their callers write them. */
object MusicAppRegistry {
    /** The known music apps in priority order (the custom list when one is set). */
    val knownPackages: List<String> get() = customMusicPackages ?: MUSIC_PACKAGES
    val priorityPackages: List<String> get() = knownPackages
    val musicPackages: List<String> get() = knownPackages

    /** The user's chosen third-party packages (built-in and vehicle entries excluded), or null. */
    var selectedPackages: List<String?>?
        get() = customMusicPackages
        set(value) { customMusicPackages = value?.filterNotNull() }

    fun isMusicPackage(packageName: String?): Boolean = packageName != null && packageName.isMusicPackage()

    fun isKnownMusicApp(packageName: String?): Boolean = packageName != null && packageName in MUSIC_PACKAGE_SET

    fun isKuwoPackage(packageName: String?): Boolean = packageName.isKuwoPackage()

    fun isKugouPackage(packageName: String?): Boolean = packageName.isKugouPackage()

    fun isAutoPackage(packageName: String?): Boolean = packageName.isAutoPackage()

    fun isSameMusicApp(first: String, second: String): Boolean = first.isSameMusicApp(second)

    fun sameApp(first: String, second: String): Boolean = first.isSameMusicApp(second)

    fun samePackageFamily(first: String, second: String): Boolean = first.samePackageFamily(second)
}
