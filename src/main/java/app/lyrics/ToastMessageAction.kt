package app.lyrics

import app.log.DebugLog

/** Lambda action: logs a lyric lookup message. [mode] selects the message:
 *  -> 0: fallback to the public full-line lyrics
 *  -> 1: lyric search failed
 *  -> else: no lyrics by song id, searching by song name */
internal class ToastMessageAction private constructor(
    private val mode: Int,
    private val message: String
) : () -> Unit {
    /**
     * The no-argument form takes the else branch, with a fixed name placed before the message.
     */
    constructor() : this(2, "网易云")

    constructor(message: String) : this(0, message)

    /**
     * The throwable is accepted but not stored, so only the message reaches the log.
     */
    constructor(message: String, error: Throwable) : this(1, message)

    override fun invoke() {
        // Logging is the only effect, so running this more than once just repeats the line.
        when (mode) {
            0 -> DebugLog.d("正轨没对上这首歌，改走公开整句兜底：$message")
            1 -> DebugLog.d("搜词出错：$message")
            else -> DebugLog.d("${message}按歌曲编号没拉到歌词，改用歌名搜")
        }
    }
}
