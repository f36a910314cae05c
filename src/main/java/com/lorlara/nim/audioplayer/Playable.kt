package com.lorlara.nim.audioplayer

/**
 * Something BaseAudioControl can play: a local audio file and its length.
 */
interface Playable {
    /** Length in ms. */
    val duration: Long

    /** The local file, or null when it is not on the device. */
    val path: String?

    fun isAudioEqual(other: Playable): Boolean
}
