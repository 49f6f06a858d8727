package app.boot

import androidx.appcompat.app.AppCompatActivity

/** The picker screens that own a request id and the snapshot shown last. */
typealias StateOwner = AppCompatActivity
