/*
 * The four play modes; a fresh snapshot starts at LOOP_ALL.
 */
package app.localmusic

enum class PlayMode { LOOP_ALL, LOOP_ONE, SHUFFLE, SEQUENCE }
