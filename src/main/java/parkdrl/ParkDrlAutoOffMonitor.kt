package parkdrl

import parkac.ParkMonitorSwitch

/** 停车（P 挡）后自动关闭日间行车灯的监测开关。 */
object ParkDrlAutoOffMonitor : ParkMonitorSwitch("vehicle_park_drl_auto_off")
