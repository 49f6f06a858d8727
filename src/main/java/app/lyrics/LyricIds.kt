package app.lyrics

import java.util.Locale

/** Song ids as the players report them, made comparable. */
object SongIds {
    /** The id without the player's "kw_" prefix, lower case; null when there is none. */
    fun normalize(songId: String?): String? =
        songId?.trim()?.removePrefix("kw_")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
}

/** Titles that name no song: what players show while loading, for ads or between tracks. */
object TitleChecks {
    private val generic = setOf("", "unknown", "<unknown>", "未知", "未知歌曲", "暂无歌曲", "广告", "music", "音乐", "loading", "正在加载")

    fun isGenericTitle(title: String?): Boolean = LyricsMeta.stripNoise(title).trim().lowercase(Locale.ROOT) in generic
}
