package app.savedstate

import androidx.appcompat.app.AppCompatActivity

/** The launcher's AppCompat base activity: the desktop and its panels extend it. */
open class HostActivity : AppCompatActivity()
