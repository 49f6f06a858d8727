package app.localmusic

/** Whether the local library can be read: the storage permission and whether a storage is mounted. */
data class MusicAvailability(val permitted: Boolean, val storageMounted: Boolean)
