/*
 * Function object with two behaviours picked by the public constructor. The HubSettingsPanel form
 * takes a permission result list. If the list is non-empty, it sets mediaPending and launches the
 * settings launcher with the request string. If the list is empty and flag is set, it calls
 * handleLocationPermissionResult. The DoorKind form is a predicate: true when the state's kind
 * equals the given kind and the state matches the config under flag.
 */
package app.launcher.ui

import app.boot.LauncherHelper
import app.solvivia.DoorConfig
import app.solvivia.DoorKind
import app.solvivia.DoorLiveState

class ResultCallback private constructor(
    private val kind: Int,
    private val flag: Boolean,
    private val owner: Any,
    private val arg: Any
) : (Any?) -> Any {

    constructor(doorKind: DoorKind, config: DoorConfig, flag: Boolean) : this(1, flag, doorKind, config)

    constructor(flag: Boolean, panel: HubSettingsPanel, request: String) : this(0, flag, panel, request)

    override fun invoke(p0: Any?): Any {
        when (kind) {
            0 -> {
                val result = p0 as List<*>
                if (!result.isEmpty()) {
                    LauncherHelper.mediaPending = true
                    (owner as HubSettingsPanel).settingsLauncher.launch(arg as String)
                } else if (flag) {
                    (owner as HubSettingsPanel).handleLocationPermissionResult()
                }
                return Unit
            }
            else -> {
                val state = p0 as DoorLiveState
                val kind = owner as DoorKind
                return (state.kind == kind && state.matches(arg as DoorConfig, flag))
            }
        }
    }
}
