package app.steeringwheel

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SteeringWheelMappingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    private val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()

    private fun press(code: Int): Boolean {
        fun key(event: KeyEvent) =
            ReflectionHelpers.callInstanceMethod<Boolean>(service, "onKeyEvent", ClassParameter.from(KeyEvent::class.java, event))
        return key(KeyEvent(KeyEvent.ACTION_DOWN, code)) and key(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun map(key: SteeringWheelKey, action: SteeringWheelAction) {
        prefs.edit().putString("swc_mapping_" + key.key, action.id).commit()
    }

    @Test
    fun mappedKeysRunTheirActionsAndUnmappedKeysPassOn() {
        // The followed player is another app's (no longer installed: the media-key path).
        prefs.edit().putString("music_last_package", "com.example.player").commit()
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        fun sent(code: Int) = waitFor { audio.dispatchedMediaKeyEvents.any { it.keyCode == code } }
        // Unmapped: the key stays the system's.
        assertFalse(press(KeyEvent.KEYCODE_MEDIA_NEXT))

        // next → previous: the player goes back.
        map(SteeringWheelKey.MEDIA_NEXT, SteeringWheelAction.MEDIA_PREVIOUS)
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertTrue(sent(KeyEvent.KEYCODE_MEDIA_PREVIOUS))

        // The volume wheel press plays or pauses once its switch is on.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_MUTE))
        SwcControl.setVolumeWheelPressMusic(app, true)
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_MUTE))
        assertTrue(sent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))

        // play/pause → climate panel: the panel opens over the screen.
        map(SteeringWheelKey.MEDIA_PLAY_PAUSE, SteeringWheelAction.VOICE_AC_PANEL)
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(waitFor { SwcVoiceAcPanel.overlayView?.isAttachedToWindow == true })
    }
}
