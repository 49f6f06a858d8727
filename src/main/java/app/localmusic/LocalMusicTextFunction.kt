/*
 * Small string checks and transforms chosen by kind and shared as companion instances; every kind
 * except 0 casts its input to String, and kind 0 ignores its input and returns "?".
 */
package app.localmusic

class LocalMusicTextFunction(private val kind: Int) : (Any?) -> Any {
    override fun invoke(input: Any?): Any {
        when (kind) {
            0 -> return "?"
            1 -> return (input as String).trim()
            2 -> {
                val s = input as String
                // True for non-empty strings that do not fully match bracketPattern.
                return s.isNotEmpty() && !LyricsCache.bracketPattern.matches(s)
            }
            3 -> {
                // Strip leading "[...]" tags
                var s = input as String
                // For example, "[00:12][ar:x] hello" becomes "hello"; the loop stops once the text
                // no longer starts with "[" or has no "]" after index 0.
                var end = s.indexOf(']')
                while (s.startsWith("[") && end > 0) {
                    s = s.substring(end + 1).trimStart()
                    end = s.indexOf(']')
                }
                return s.trim()
            }
            4 -> return !(input as String).isBlank()
            5 -> return (input as String).trim()
            else -> return (input as String).isNotEmpty()
        }
    }

    companion object {
        val questionMarkLabel = LocalMusicTextFunction(0)
        val trimmed = LocalMusicTextFunction(1)
        val notMatchingPattern = LocalMusicTextFunction(2)
        val withoutBrackets = LocalMusicTextFunction(3)
        val notBlank = LocalMusicTextFunction(4)
        val trimmedCopy = LocalMusicTextFunction(5)
        val nonEmpty = LocalMusicTextFunction(6)
    }
}
