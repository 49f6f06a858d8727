package app.apps

/**
 * The package dialog's confirm is [ActionDispatcher1] kind 4 (panel, rail view, packages result):
 * one pay type orders at once, several open the pay-type chooser.
 */
typealias PayPackageAction = ActionDispatcher1
