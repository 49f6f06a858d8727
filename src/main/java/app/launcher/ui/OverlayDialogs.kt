package app.launcher.ui

/**
 * The prompt dialogs on screen: the primary one and the secondary one shown over it (see
 * PopupController.showPromptDialog's isPrimary).
 */
object OverlayDialogs {
    val primary: AppDialog? get() = PopupController.shownDialog
    val secondary: AppDialog? get() = PopupController.pendingDialog
}
