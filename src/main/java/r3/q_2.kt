package r3

/**
 * Finds the next delimiter in a char sequence at or after a start index and
 * returns its position paired with its length, or null when there is none.
 */
class q_2(
    val delimiters: Any,
    val ignoreCase: Boolean,
    val mode: Int,           // 0 = char delimiters, otherwise string delimiters
) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?, startIndex: Any?): Any? {
        // Throws ClassCastException unless input is a CharSequence and startIndex a Number.
        val cs = input as CharSequence
        val start = (startIndex as Number).toInt()
        return when (mode) {
            0 -> {
                val idx = cs.indexOfAny(delimiters as CharArray, start, ignoreCase)
                // A char delimiter always has length 1.
                if (idx < 0) null else Pair<Int, Int>(idx, 1)
            }
            else -> {
                // Any mode other than 0 is treated as string delimiters.
                val list = delimiters as List<String>
                // Fast path: single delimiter, case-sensitive
                val found = if (!ignoreCase && list.size == 1) {
                    // single() is safe here because the list size was just checked to be exactly
                    // 1.
                    val d = list.single()
                    val i = cs.indexOf(d, start)
                    if (i < 0) null else Pair(i, d)
                } else {
                    // The closed range runs up to cs.length, so an empty delimiter can match at
                    // the very end. A negative start is treated as 0.
                    val range = IntProgression.fromClosedRange(start.coerceAtLeast(0), cs.length, 1)
                    val matched = range.firstOrNull { i ->
                        list.firstOrNull { d ->
                            if (cs is String) d.regionMatches(0, cs, i, d.length, ignoreCase)
                            else d.regionMatches(0, cs, i, d.length, ignoreCase)
                        } != null
                    }
                    // When several delimiters match at the same index, list order decides. With
                    // ["ab", "a"] in "xab", the result is (1, 2).
                    if (matched != null) Pair(matched, list.first { d ->
                        if (cs is String) d.regionMatches(0, cs, matched, d.length, ignoreCase)
                        else d.regionMatches(0, cs, matched, d.length, ignoreCase)
                    }) else null
                }
                // Report the matched delimiter's length rather than the delimiter itself
                if (found != null) Pair(found.first, found.second.length) else null
            }
        }
    }
}
