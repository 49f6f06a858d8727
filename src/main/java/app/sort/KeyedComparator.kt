/*
 * One Comparator class with three behaviours chosen by $id: 0 compares map entries by key with a
 * supplied comparator, 1 compares through a list of selectors in turn, and any other value orders
 * by DoorAlertSource rank, highest first.
 */
package app.sort

import alerts.DoorAlertSource
import java.util.Comparator
import java.util.Objects

class KeyedComparator(
    private val `$id`: Int,
    private val `$keySelector`: Any
) : Any(), Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(first: Any?, second: Any?): Int {
        return when (`$id`) {
            0 -> {
                val firstEntry = first as Map.Entry<*, *>
                val secondEntry = second as Map.Entry<*, *>
                Objects.requireNonNull(firstEntry)
                Objects.requireNonNull(secondEntry)
                val firstKey = firstEntry.key
                val secondKey = secondEntry.key
                (`$keySelector` as Comparator<Any?>).compare(firstKey, secondKey)
            }

            1 -> {
                val selectors = `$keySelector` as Array<out (Any?) -> Comparable<*>?>
                var result = 0
                // The first selector that tells the two apart decides the order.
                for (selector in selectors) {
                    // compareValues puts null before any non-null value; if every selector ties,
                    // the result stays 0.
                    val comparison = compareValues(selector(first), selector(second))
                    if (comparison != 0) {
                        result = comparison
                        break
                    }
                }

                result
            }

            else -> {
                val source = `$keySelector` as DoorAlertSource
                // Taking the first item's rank from the second's puts higher ranks first; e.g.
                // ranks 3 and 1 give -2, so the rank 3 item sorts first.
                source.rank(second) - source.rank(first)
            }
        }
    }
}
