package app.solvivia

/** An installed app offered as an OPEN_APP action. */
data class LyricsResult(val packageName: String, val label: String)
