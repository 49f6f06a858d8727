package parkac

/** 停车（P 挡）后自动关闭空调的监测开关。 */
object ParkAcAutoOffMonitor : ParkMonitorSwitch("vehicle_park_ac_auto_off")
