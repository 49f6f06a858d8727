/*
 * Row can also be named TrackRow; both mean one type.
 */
package app.localmusic

typealias TrackRow = Row
