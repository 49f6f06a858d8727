/*
 * Registers a radio app and opens AppListActivity. It then lays the grid out at a fixed size and
 * exercises the radio row: a tap starts the app, and a long press opens a popup menu whose
 * uninstall item raises the uninstall dialog.
 */
package com.fenvevia.qiangu.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ui.DesktopIdle
import app.launcher.ui.HubIdle
import app.launcher.ui.PopupController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app list as an activity (opened when its overlay cannot show): its grid lists, launches and uninstalls apps. */
@RunWith(RobolectricTestRunner::class)
class AppListGridTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appListActivityListsLaunchesAndOffersToUninstallItsApps() {
        val radio = ComponentName("com.example.radio", "com.example.radio.Main")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(radio)
        pm.addIntentFilterForActivity(radio, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        DesktopIdle.start()
        val list = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        HubIdle.drain()

        val grid = list.panelContainer!!.findViewById<RecyclerView>(R.id.filter_grid_recycler)
        // RecyclerView creates no child rows until it is measured and laid out; 1280 by 2000
        // pixels leaves room for the rows so the radio row is among the children.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1280, 2000)
        // The adapter must hold one item per cached app.
        assertEquals(list.cachedApps!!.size, grid.adapter!!.itemCount)
        val rows = (0 until grid.childCount).map { grid.getChildAt(it) }
        // single fails unless exactly one row contains a view tagged with the radio component's
        // flattened name.
        val radioRow = rows.single { row ->
            row.findViewWithTag<View>(radio.flattenToString()) != null
        }

        // A tap starts the app.
        radioRow.performClick()
        assertEquals(radio, shadowOf(list).nextStartedActivity.component)

        // A long press offers the app's menu; Uninstall asks before removing it.
        radioRow.performLongClick()
        // The menu comes from the latest PopupWindow recorded by the application shadow, and
        // idling the main looper lets the dialog appear before its title is checked.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.block_menu_uninstall).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.uninstall_title), PopupController.shownDialog!!.titleView.text.toString())
    }
}
