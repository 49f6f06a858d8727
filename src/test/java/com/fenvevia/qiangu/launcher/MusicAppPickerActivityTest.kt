package com.fenvevia.qiangu.launcher

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicAppPickerActivityTest {
    @Test
    fun opensWithItsLayout() {
        val activity = Robolectric.buildActivity(MusicAppPickerActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<TextView>(R.id.lockscreen_pin_error))
    }
}
