/*
 * Checks that the app drawer opened from the desktop activity lists an installed launcher activity
 * by its label. The test registers an activity with a MAIN/LAUNCHER filter and sets up
 * MainActivity. It then moves the main looper past the nav bar's tap window and calls openAppList.
 * The drawer's labels are read by creating and binding a view holder for every adapter position by
 * hand.
 */
package app.boot

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.nav.NavBarActionGate
import app.launcher.ui.HubIdle
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppListOverlayTest {
    /** The nav bar's tap throttle is process-wide; the test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    @Test
    fun theDrawerOpensFromTheDesktopAndListsTheInstalledApps() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val maps = ActivityInfo().apply {
            packageName = "com.example.maps"
            name = "com.example.maps.Main"
            nonLocalizedLabel = "Example Maps"
        }
        pm.addOrUpdateActivity(maps)
        // Launchable apps are found by a MAIN intent query in the LAUNCHER category, so the
        // activity needs this filter as well as its package-manager entry.
        pm.addIntentFilterForActivity(
            ComponentName(maps.packageName, maps.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        HubIdle.drain()
        // The nav bar drops taps within 350 ms of the boot clock's start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        main.openAppList(null)
        HubIdle.drain()

        // The grid is reached through AppListOverlay's shared overlay state. The !! makes the test
        // fail at once if the drawer built no view.
        val grid = AppListOverlay.overlayState.customView!!.findViewById<RecyclerView>(R.id.filter_grid_recycler)
        val adapter = grid.adapter!!
        // Each position is bound directly, so every item is checked whatever the grid has laid
        // out. mapNotNull drops positions whose row has no R.id.text view.
        val labels = (0 until adapter.itemCount).mapNotNull { position ->
            val holder = adapter.createViewHolder(grid, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            (holder.itemView.findViewById<TextView>(R.id.text))?.text?.toString()
        }
        // The full label list is the failure message, so a failure shows what was listed instead.
        assertTrue(labels.toString(), "Example Maps" in labels)
    }
}
