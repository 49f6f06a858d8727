/*
 * The library's sort orders, also reachable as LibrarySort.
 */
package app.localmusic

enum class SortOrder { TITLE, ARTIST, ALBUM, FILE_NAME }

typealias LibrarySort = SortOrder
