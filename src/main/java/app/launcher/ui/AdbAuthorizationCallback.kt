package app.launcher.ui

import android.util.Log

/**
 * The answer to a local ADB authorisation request ([AdbStateNotifier.requestAuthorization]): the
 * AdbToggleAction of that outcome finishes it, then [onDone] runs.
 */
class AdbAuthorizationCallback(
    private val authorizer: LocalAdbAuthorizer,
    private val onDone: () -> Unit,
    private val enable: Boolean,
    private val forceFresh: Boolean,
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        val ok = result == true
        Log.i("LocalAdb", "attemptLocalAdbAuthorization done ok=$ok forceFresh=$forceFresh")
        if (ok) {
            AdbToggleAction(authorizer, onDone, enable).invoke()
        } else {
            AdbToggleAction(authorizer, enable, onDone).invoke()
        }
        return Unit
    }
}
