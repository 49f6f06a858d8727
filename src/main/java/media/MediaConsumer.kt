package media

/** Who listens to [MediaSessionMonitor]; the monitor runs while any consumer is registered and enabled. */
enum class MediaConsumer { Lyrics }
