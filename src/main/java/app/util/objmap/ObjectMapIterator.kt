/*
 * Iterates an ObjectMap's slots through the MapBuilder base iterator, returning entries when kind
 * is 0, keys when kind is 1 and values for any other kind. Construction records the map's modCount
 * and calls advance() to position nextIndex. Each next() then checks for modification, rejects an
 * index at or past map.length, returns that slot and advances again.
 */
package app.util.objmap

import kotlin.collections.builders.MapBuilder

class ObjectMapIterator(map: ObjectMap, @JvmField val kind: Int) : MapBuilder.Itr<Any?, Any?>(map), Iterator<Any?> {

    init {
        this.map = map
        lastReturned = -1
        // Captured once here. checkForComodification compares against it on every next(), so a
        // structural change after construction makes iteration throw.
        expectedModCount = map.modCount
        advance()
    }

    override fun next(): Any? {
        when (kind) {
            KIND_ENTRIES -> {
                checkForComodification()
                val i: Int = nextIndex
                val map = this.map as ObjectMap
                if (i >= map.length) {
                    throw NoSuchElementException()
                }
                nextIndex = i + 1
                lastReturned = i
                // The entry is a view of slot i rather than a copy, so calling setValue on it
                // writes straight into the map.
                val result = ObjectMapEntry(map, i)
                advance()
                return result
            }

            KIND_KEYS -> {
                checkForComodification()
                val i: Int = nextIndex
                val map = this.map as ObjectMap
                if (i >= map.length) {
                    throw NoSuchElementException()
                }
                nextIndex = i + 1
                lastReturned = i
                val result: Any? = map.keysArray[lastReturned]
                advance()
                return result
            }

            else -> {
                checkForComodification()
                val i: Int = nextIndex
                val map = this.map as ObjectMap
                if (i >= map.length) {
                    throw NoSuchElementException()
                }
                nextIndex = i + 1
                lastReturned = i
                // Values iteration requires valuesArray to be allocated, otherwise this
                // dereference throws.
                val result: Any? = map.valuesArray!![lastReturned]
                advance()
                return result
            }
        }
    }

    companion object {
        private const val KIND_ENTRIES = 0
        private const val KIND_KEYS = 1
    }
}
