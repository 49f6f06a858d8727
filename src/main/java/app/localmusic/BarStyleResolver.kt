package app.localmusic

/** What the one-time move of the old preference lists into the database carried over. */
data class BarStyleResolver(val recentCount: Int, val likedCount: Int, val resumeSaved: Boolean)
