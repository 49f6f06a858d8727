package app.music

import java.util.Locale

/**
 * Kuwo package tests: [matchesPackage] for the car editions that carry Kuwo's AutoSdk service
 * (the ones [AutoSdkClient] binds), [isKuwoPackage] for any Kuwo player.
 */
object DoorState {
    val autoSdkPackages: List<String> = listOf(
        "cn.kuwo.kwmusiccar",
        "cn.kuwo.kwmusiccarf",
        "cn.kuwo.kwmusichd",
        "cn.kuwo.autolite",
        "cn.kuwo.player.auto",
    )

    fun matchesPackage(packageName: String?): Boolean {
        val p = packageName?.trim()?.lowercase(Locale.ROOT) ?: return false
        if (p.isEmpty()) return false
        return autoSdkPackages.any { p == it || p.startsWith("$it.") } || p.startsWith("cn.kuwo.kwmusiccar")
    }

    /** Packages whose AutoSdk session key the playback state keeps. */
    fun isTrackedPackage(packageName: String?): Boolean = matchesPackage(packageName)

    fun isKuwoPackage(packageName: String?): Boolean = packageName.isKuwoPackage()
}
