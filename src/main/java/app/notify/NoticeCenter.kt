package app.notify

import app.notice.UiNotifier

/** Notices about the launcher's own system-level jobs (equalizer, overlays) for the user. */
object NoticeCenter {
    fun publishSystem(text: String) = UiNotifier.toast(text)
}

/** A short notice to the user. */
object Notifier {
    fun show(text: String) = UiNotifier.toast(text)
}
