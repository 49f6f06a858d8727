package com.fenvevia.qiangu.launcher.light

/** 日间行车灯 OP 封装（launcher → shell core）。 */
object DaytimeLightRepository : LightSwitchRepository(
    "DaytimeLightRepo",
    LightIpc.CMD_GET_DAYTIME_LIGHT,
    LightIpc.CMD_SET_DAYTIME_LIGHT,
    requireTrusted = false,
)
