package com.fenvevia.qiangu.launcher.statusbar

import android.view.View

/** One reorderable unit of the status-bar row: its order key and the adjacent views it spans. */
class Slot(val key: String, val views: List<View>)
