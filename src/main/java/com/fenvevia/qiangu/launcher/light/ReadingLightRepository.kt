package com.fenvevia.qiangu.launcher.light

/** 阅读灯 OP 封装（launcher → shell core）：核心尚未设置过阅读灯时状态不可信，读到 null。 */
object ReadingLightRepository : LightSwitchRepository(
    "ReadingLightRepo",
    LightIpc.CMD_GET_READING_LIGHT,
    LightIpc.CMD_SET_READING_LIGHT,
    requireTrusted = true,
)
