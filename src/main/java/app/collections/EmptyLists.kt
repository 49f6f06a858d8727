package app.collections

/** Shared empty collections. */
object EmptyLists {
    @JvmField val EMPTY: List<Any?> = emptyList()
}
