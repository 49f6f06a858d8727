package app.launcher.ui

/** The card animation helpers, as the PiP window code names them. */
typealias CardAnimUtil = CardAnimationHelper
