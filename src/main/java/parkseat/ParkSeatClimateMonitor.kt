package parkseat

import parkac.ParkMonitorSwitch

/** 停车（P 挡）后自动关闭座椅加热/通风的监测开关。 */
object ParkSeatClimateMonitor : ParkMonitorSwitch("vehicle_park_seat_climate_off")
