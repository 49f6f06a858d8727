package app.apps

/** Monitor shared by the membership refresh paths. */
class RefreshLock
