package app.cynetor

/** The tone/ringtone player used by the sound preview is the door-warning sound object. */
internal typealias TonePlayer = CyneTorSound

/** The door-warning player as the media-player release task names it. */
internal typealias CyneTorPlayback = CyneTorSound

/** The custom-sound slot lists name the door enum this way. */
typealias DoorPosition2 = DoorPosition
