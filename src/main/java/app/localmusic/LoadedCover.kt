/*
 * Pairs a cover Result with its allowOnlineUpgrade flag as one value.
 */
package app.localmusic

data class LoadedCover(val result: Result, val allowOnlineUpgrade: Boolean)
