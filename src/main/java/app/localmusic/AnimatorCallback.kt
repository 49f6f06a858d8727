package app.localmusic

/** The end step an animator listener runs once its animation ends or is cancelled. */
typealias AnimatorCallback = () -> Any?
