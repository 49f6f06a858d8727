package app.launcher.control

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.media.OpenMediaLauncherTask
import app.music.AutomationHandler
import app.music.MusicPlaybackState
import com.fenvevia.qiangu.launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskTest {
    @Test
    fun automationOpenMusicStartsThePinnedMusicApp() {
        // A music app installed on the head unit before the launcher starts, so the launcher's
        // music-app list holds it.
        val music = ComponentName("com.kugou.android", "com.kugou.android.MainActivity")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(music)
        pm.addIntentFilterForActivity(music, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The music app the user picked in the launcher's music picker.
        MusicPlaybackState.pinPackage(main, "com.kugou.android")
        while (shadowOf(main.application).nextStartedActivity != null) Unit

        // A rule's "open music" action with no app named, posted as SolviViaAct.openMediaApp posts it.
        AutomationHandler.handler.post(OpenMediaLauncherTask(true, main.applicationContext, 2))
        shadowOf(Looper.getMainLooper()).idle()

        val started = generateSequence { shadowOf(main.application).nextStartedActivity }
            .map { it.component?.packageName ?: it.`package` }.toList()
        assertEquals(listOf("com.kugou.android"), started)
        assertEquals("com.kugou.android", MusicPlaybackState.getPinnedPackage(main))
    }
}
