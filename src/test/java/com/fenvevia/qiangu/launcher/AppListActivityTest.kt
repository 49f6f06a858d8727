/*
 * Checks that AppListActivity lists launchable apps once loaded and reloads after a package-added
 * broadcast. The radio app is registered with the package manager shadow only after the first
 * load. Its absence and then its presence in cachedApps therefore show the reload. HubIdle.drain
 * is called before each check.
 */
package com.fenvevia.qiangu.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import app.launcher.ui.HubIdle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppListActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun hasRadio(activity: AppListActivity) =
        activity.cachedApps.orEmpty().any { it.activityInfo.packageName == "com.example.radio" }

    @Test
    fun opensWithTheLaunchableAppsAndReloadsWhenAnAppIsInstalled() {
        val activity = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        HubIdle.drain()
        assertTrue(activity.loadTracker.completed)
        assertFalse(hasRadio(activity))

        val radio = ComponentName("com.example.radio", "com.example.radio.Main")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(radio)
        // The ACTION_MAIN filter with CATEGORY_LAUNCHER makes the new activity match launcher
        // queries against the shadow package manager.
        pm.addIntentFilterForActivity(radio, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.radio")))
        HubIdle.drain()
        assertTrue(hasRadio(activity))
    }
}
