package app.launcher.ui

/**
 * The scroll job a ScrollView is tagged with (R.id.main_nav_scroll_tag): the posted scroll, its
 * scroll-back and a fade. Tagging a newer job makes the runnables of the older one do nothing.
 */
class ScrollJob {
    var scrollRunnable: Runnable? = null
    var scrollBack: Runnable? = null
    var fadeRunnable: Runnable? = null
}

typealias ScrollTag = ScrollJob
