package app.boot

import android.content.Context
import android.util.Log

/** Log of the Core ensure rounds' outcomes. */
object CoreLog {
    private const val TAG = "CoreEnsure"

    fun write(context: Context, text: String) {
        Log.i(TAG, text)
    }
}
