package app.savedstate

/** The launcher's dialogs are AppCompat alert dialogs; callers name the type this way. */
typealias AlertDialogHost = androidx.appcompat.app.AlertDialog
