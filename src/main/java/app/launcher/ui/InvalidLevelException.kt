package app.launcher.ui

/** A list row or level of a kind the adapter does not know. */
class InvalidLevelException : IllegalStateException()
