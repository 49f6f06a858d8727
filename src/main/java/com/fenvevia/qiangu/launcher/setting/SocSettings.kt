package com.fenvevia.qiangu.launcher.setting

/** SOC 保电设置：mode 1/2（见 [SocValues]），target 25..70。 */
data class SocSettings(val mode: Int, val target: Int)
