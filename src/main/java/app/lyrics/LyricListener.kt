package app.lyrics

/** Told whenever the lyric engine's lines or status change. */
fun interface LyricListener {
    fun onLyricsChanged(status: LyricStatus, title: String, artist: String, lines: List<LyricLine>)
}
