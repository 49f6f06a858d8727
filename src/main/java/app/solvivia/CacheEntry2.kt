package app.solvivia

/** A trigger tab of the condition picker: its id (gear, speed, door, trunk) and title. */
data class CacheEntry2(val id: String, val titleRes: Int)
