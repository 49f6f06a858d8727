package app.steeringwheel

import android.os.Looper
import android.view.KeyEvent
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class SwcVoiceAcPanelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun holdingTheVoiceKeyOpensTheClimatePanelWhileSwitchedOn() {
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        // The system hands the steering wheel's key events to the accessibility service.
        fun key(event: KeyEvent) =
            ReflectionHelpers.callInstanceMethod<Boolean>(service, "onKeyEvent", ClassParameter.from(KeyEvent::class.java, event))
        val voice = SteeringWheelKey.VOICE_ASSIST.key
        val held = KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, voice, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS)

        // Switch off: the key stays the voice assistant's.
        assertFalse(key(held))
        SwcControl.setVoiceLongAcPanel(app, true)
        // A short press stays the voice assistant's too.
        assertFalse(key(KeyEvent(KeyEvent.ACTION_DOWN, voice)))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(SwcVoiceAcPanel.overlayView)
        // Held down: the panel opens over the screen.
        assertTrue(key(held))
        assertTrue(waitFor { SwcVoiceAcPanel.overlayView?.isAttachedToWindow == true && SwcVoiceAcPanel.attached })
    }
}
