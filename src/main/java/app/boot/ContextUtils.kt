package app.boot

/** Context localizing (wrapContext) is [LanguageManager]'s. */
typealias ContextUtils = LanguageManager
