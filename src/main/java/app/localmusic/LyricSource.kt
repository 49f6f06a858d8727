package app.localmusic

enum class LyricSource { NONE, SIDECAR, CACHE, EMBEDDED, FILE, ONLINE }
