/*
 * Exposes one slot of an ObjectMap as a mutable map entry. It reads key and value from the map's
 * parallel arrays at its fixed index on every access, so it reflects later changes to that slot.
 * setValue writes through to the map after the map's mutability check.
 */
package app.util.objmap

class ObjectMapEntry(@JvmField val map: ObjectMap, @JvmField val index: Int) : MutableMap.MutableEntry<Any?, Any?> {

    override val key: Any?
        get() = map.keysArray[index]

    override val value: Any?
        get() = map.valuesArray!![index]

    override fun equals(other: Any?): Boolean {
        if (other !is Map.Entry<*, *>) return false

        val otherEntry = other
        return other.key == key && otherEntry.value == value
    }

    override fun hashCode(): Int {
        val key = key
        val keyHash = key?.hashCode() ?: 0
        val value = value
        val valueHash = value?.hashCode() ?: 0
        // XORs the key and value hashes, with null counting as 0, as the Map.Entry contract
        // requires so these entries hash like any other map's entries.
        return keyHash xor valueHash
    }

    override fun setValue(newValue: Any?): Any? {
        map.checkIsMutable()

        var data = map.valuesArray
        // The values array is allocated lazily and sized to keysArray, so every key slot gets a
        // matching value slot.
        if (data == null) {
            val size: Int = map.keysArray.size
            require(size >= 0) { "capacity must be non-negative." }
            data = arrayOfNulls<Any?>(size)
            map.valuesArray = data
        }

        val oldValue: Any? = data[index]
        data[index] = newValue
        return oldValue
    }

    override fun toString(): String {
        return "$key=$value"
    }
}
