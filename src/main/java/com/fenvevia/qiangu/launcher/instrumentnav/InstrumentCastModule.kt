/*
 * Forwards launcher events and user actions to InstrumentCastController and
 * InstrumentCastCenterHost, and drives the two app popup menus, InstrumentCastRunningMenu and
 * InstrumentCastIdleMenu. The two menus are kept exclusive: each show method dismisses the other
 * menu before opening its own. Menu choices are routed back through this object's own projectApp,
 * returnToCenter and killApp, so a menu action reaches the controller by the same path as a direct
 * call. The object holds no state of its own.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import android.content.Context
import android.view.View

object InstrumentCastModule {

    fun isProjecting(context: Context, packageName: String): Boolean =
        InstrumentCastController.isProjecting(context, packageName)

    fun onDesktopResumed(context: Context) {
        InstrumentCastController.restoreEntryIfNeeded(context)
    }

    fun onConfigurationChanged(context: Context) {
        InstrumentCastCenterHost.refreshAfterDisplayChange(context)
    }

    fun projectApp(
        context: Context,
        packageName: String,
        stackId: String = "",
        component: String = "",
    ): Boolean =
        InstrumentCastController.projectApp(
            context,
            packageName,
            stackId,
            component,
        )

    fun returnToCenter(
        context: Context,
        packageName: String,
        stackId: String = "",
    ) {
        InstrumentCastController.returnToCenter(
            context,
            packageName,
            stackId,
        )
    }

    fun collapseCenterIfShowing(): Boolean =
        InstrumentCastCenterHost.collapseIfShowing()

    /**
     * True when either popup is open, so callers treat both menus as one open-menu state.
     */
    fun isRunningAppMenuShowing(): Boolean =
        InstrumentCastRunningMenu.isShowing() || InstrumentCastIdleMenu.isShowing()

    fun dismissRunningAppMenu() {
        // Both menus are dismissed unconditionally, since callers don't say which one is open.
        InstrumentCastRunningMenu.dismiss()
        InstrumentCastIdleMenu.dismiss()
    }

    fun showRunningAppMenu(
        context: Context,
        anchor: View,
        packageName: String,
        stackId: String = "",
        onKilled: () -> Unit,
        onDismissed: (() -> Unit)? = null,
    ) {
        // Closes the idle menu first so that only one popup is shown at a time.
        InstrumentCastIdleMenu.dismiss()
        // Checked once when the menu opens; the ExitCast option is offered from this snapshot and
        // is not rechecked when picked.
        val canExitCast = InstrumentCastController.canReturn(context, packageName)
        InstrumentCastRunningMenu.show(
            context,
            anchor,
            canExitCast = canExitCast,
            onAction = { action ->
                when (action) {
                    InstrumentCastRunningMenu.Action.ExitCast -> returnToCenter(context, packageName, stackId)
                    // No component is passed here, so projectApp uses its empty default.
                    InstrumentCastRunningMenu.Action.Cast -> projectApp(context, packageName, stackId)
                    InstrumentCastRunningMenu.Action.Kill -> killApp(context, packageName, onKilled)
                }
            },
            onDismissed = onDismissed,
        )
    }

    fun killApp(context: Context, packageName: String, onDone: () -> Unit) {
        InstrumentCastController.killApp(context, packageName, onDone)
    }

    fun onPipForceStopped(context: Context, packageName: String) {
        InstrumentCastController.onPipForceStopped(context, packageName)
    }

    fun showIdleAppMenu(
        context: Context,
        anchor: View,
        packageName: String,
        component: String,
        onCast: () -> Any? = {},
        onDetails: () -> Any?,
        onUninstall: () -> Any?,
        onDismissed: (() -> Unit)? = null,
    ) {
        InstrumentCastRunningMenu.dismiss()
        InstrumentCastIdleMenu.show(
            context,
            anchor,
            onPick = { action ->
                when (action) {
                    InstrumentCastIdleMenu.Action.Cast -> {
                        // onCast runs only when projectApp reports true; stackId stays at its
                        // empty default.
                        if (projectApp(context, packageName, component = component)) onCast()
                    }

                    InstrumentCastIdleMenu.Action.Details -> onDetails()
                    InstrumentCastIdleMenu.Action.Uninstall -> onUninstall()
                }
            },
            onDismiss = onDismissed,
        )
    }
}
