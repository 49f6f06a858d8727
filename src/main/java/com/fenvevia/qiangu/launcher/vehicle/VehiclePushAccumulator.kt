package com.fenvevia.qiangu.launcher.vehicle

import org.json.JSONObject

/** Merges partial pushes and full reads of one channel into a running value. */
interface VehiclePushAccumulator<T> {
    fun hasData(): Boolean

    /** Returns the merged value after the push, or null when the push carried nothing usable. */
    fun mergePush(data: JSONObject): T?

    fun mergeRead(snapshot: T): T

    fun current(): T?
}
