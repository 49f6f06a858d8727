package app.pip

/** A PiP pane: the single window, or the left/right pane of the dual window. */
enum class Slot { SINGLE, LEFT, RIGHT }

/** Whether the single window or the dual window is in use. */
enum class SlotMode { SINGLE, DUAL }
