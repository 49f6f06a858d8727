/*
 * Decides from package names whether an app is a music player, what kind it is, and how strongly
 * to prefer it. The checks combine an exact package list, package prefixes and lowercase keywords.
 * MembershipStatus and DoorState are consulted first for special cases. customMusicPackages can
 * replace the default list for ranking only, and the other checks keep using the fixed lists.
 */
package app.music

/**
 * Volatile so a list assigned on one thread is seen by rank lookups on others; null means the
 * default list is used.
 */
@Volatile
var customMusicPackages: List<String>? = null

val MUSIC_PACKAGES: List<String> = listOf(
    "com.netease.cloudmusic.iot",
    "com.netease.cloudmusic.auto",
    "com.netease.cloudmusic",
    "com.kugou.android.auto",
    "com.kugou.android.car",
    "com.kugou.android",
    "com.tencent.qqmusiccar",
    "com.tencent.qqmusic",
    "cn.kuwo.kwmusiccar",
    "cn.kuwo.kwmusiccarf",
    "cn.kuwo.kwmusichd",
    "cn.kuwo.autolite",
    "cn.kuwo.player.auto",
    "cn.kuwo.player",
    "com.luna.music.auto",
    "com.luna.music.car",
    "com.luna.music",
    "com.qishui.music",
    "com.maxmpz.audioplayer",
)

/**
 * Hash set copy for exact lookups; exact and prefix checks are case-sensitive, while keyword
 * checks compare lowercase text.
 */
val MUSIC_PACKAGE_SET: Set<String> = MUSIC_PACKAGES.toHashSet()

val MUSIC_PACKAGE_PREFIXES: List<String> = listOf(
    "com.netease.cloudmusic",
    "com.kugou.android",
    "com.tencent.qqmusic",
    "cn.kuwo",
    "com.luna.music",
    "com.qishui.music",
    "com.maxmpz.audioplayer",
)

val MUSIC_KEYWORDS: List<String> = listOf(
    "kuwo",
    "kwmusic",
    "kugou",
    "qqmusic",
    "cloudmusic",
    "luna.music",
    "qishui.music",
)

fun String?.isKuwoPackage(): Boolean {
    val value = this ?: return false
    if (value.isBlank()) return false
    // DoorState is asked before the name checks, so any package it matches counts here regardless
    // of its name.
    if (DoorState.matchesPackage(value)) return true
    val normalized = value.lowercase()
    if (normalized.startsWith("com.shaiban.audioplayer.mplayer")) return true
    if (normalized.contains("kuwo") || normalized.contains("kwmusic")) return true
    return false
}

fun String?.isKugouPackage(): Boolean {
    val value = this ?: return false
    if (value.isBlank()) return false
    val normalized = value.lowercase()
    return normalized.startsWith("com.kugou") ||
        normalized.contains("kugou") ||
        normalized.contains("kgmusic")
}

fun String.isAutoMusicApp(): Boolean {
    if (MembershipStatus.isCarPackage(this)) return true
    val p = lowercase()
    // Substring tests on the lowercase name: "cn.kuwo.kwmusiccar" matches through "kwmusiccar",
    // "x.y.car" through the suffix and "x.car.y" through ".car.", while "com.carplay" matches none
    // of them.
    return p.contains(".auto") ||
        p.contains(".iot") ||
        p.contains("qqmusiccar") ||
        p.contains("kwmusiccar") ||
        p.contains("autolite") ||
        p.endsWith(".car") ||
        p.contains(".car.")
}

fun String.isMusicPackage(): Boolean {
    // Exclusions run before inclusions, so the builtin local-music id, local players and excluded
    // packages are never music packages even if they are listed.
    if (this.isBlank()) return false
    if (trim() == "__builtin_local_music__") return false
    if (MembershipStatus.isLocalPlayerPackage(this)) return false
    if (MembershipStatus.isExcludedPackage(this)) return false
    if (MUSIC_PACKAGE_SET.contains(this)) return true
    if (MUSIC_PACKAGE_PREFIXES.any { startsWith(it) }) return true
    val p = lowercase()
    return MUSIC_KEYWORDS.any { p.contains(it) }
}

/**
 * 优先级打分：越靠前得分越高，未精确命中时按前缀匹配，都未命中返回 0。
 */
fun String.musicPackageRank(): Int {
    val list = customMusicPackages ?: MUSIC_PACKAGES
    val idx = list.indexOf(this)
    // Exact hits score list size minus index, so with the 19 default entries the first scores 19.
    // A name that is not listed but starts with the third entry scores 17 through the prefix
    // search.
    if (idx >= 0) return list.size - idx
    val prefixIdx = list.indexOfFirst { startsWith(it) }
    return if (prefixIdx >= 0) list.size - prefixIdx else 0
}

fun String?.isAutoPackage(): Boolean {
    if (this.isNullOrBlank()) return false
    return DoorState.matchesPackage(this)
}

/**
 * 两个包名是否同一款播放器（相同或同属一个已知包名前缀）。
 */
fun String.samePackageFamily(other: String): Boolean {
    if (this == other) return true
    // Packages outside the known prefixes count as one family only when they are identical.
    return MUSIC_PACKAGE_PREFIXES.any { startsWith(it) && other.startsWith(it) }
}

fun String.isSameMusicApp(other: String): Boolean {
    if (this == other) return true
    // The builtin local-music id is compared after trimming, so padded copies still match each
    // other; MembershipStatus.isSameApp decides every remaining pair.
    if (trim() == "__builtin_local_music__" &&
        other.trim() == "__builtin_local_music__"
    ) return true
    if (MembershipStatus.isLocalPlayerPackage(this) && MembershipStatus.isLocalPlayerPackage(other)) return true
    return MembershipStatus.isSameApp(this, other)
}
