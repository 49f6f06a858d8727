package app.launcher.ui

/** The toast helper is called by this name in the local music code. */
typealias Toasts = ToastHelper
