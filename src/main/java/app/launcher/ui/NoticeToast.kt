package app.launcher.ui

/** The launcher's toast, which some callers name NoticeToast. */
typealias NoticeToast = ToastHelper
