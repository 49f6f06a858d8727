package app.boot

/** Why attaching the nav bar window failed: the step that failed and its error, if any. */
class AttachFailure(@JvmField val step: String, @JvmField val error: Throwable?)
