package com.lorlara.nim.audioplayer

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.lorlara.common.base.Application
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.netease.nimlib.sdk.media.player.OnPlayListener

/**
 * Plays one Playable at a time through the SDK's AudioPlayer, on the voice-call stream (the chat
 * screen's volume keys control it), and tells one listener about it. Main thread only.
 */
abstract class BaseAudioControl<T> {

    interface AudioControlListener {
        fun onAudioControllerReady(playable: Playable)

        fun onEndPlay(playable: Playable)

        /** curPosition in ms. */
        fun updatePlayingProgress(playable: Playable, curPosition: Long)
    }

    var audioControlListener: AudioControlListener? = null
        private set

    /** What is playing, or waiting out its start delay. */
    protected var currentPlayable: Playable? = null
        private set

    private var player: AudioPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val startPlaying = Runnable { currentPlayable?.let { play(it) } }

    protected abstract fun toPlayable(item: T): Playable

    /** Called once playing ends: completed, or stopped or failed. */
    protected open fun onPlayEnd(playable: Playable, completed: Boolean) {}

    fun changeAudioControlListener(listener: AudioControlListener?) {
        audioControlListener = listener
    }

    /** Plays item after delay ms; the item already playing is stopped instead. */
    fun startPlayAudioDelay(delay: Long, item: T, listener: AudioControlListener?) {
        val playable = toPlayable(item)
        val current = currentPlayable
        stopAudio()
        if (current != null && current.isAudioEqual(playable)) {
            return
        }
        audioControlListener = listener
        currentPlayable = playable
        handler.postDelayed(startPlaying, delay)
    }

    fun stopAudio() {
        handler.removeCallbacks(startPlaying)
        val playing = player
        if (playing != null) {
            playing.stop()
        } else {
            currentPlayable?.let { end(it, false) }
        }
    }

    /** Starts the player on the playable's file; no file ends it at once. */
    protected open fun play(playable: Playable) {
        val path = playable.path ?: return end(playable, false)
        val audioPlayer = AudioPlayer(Application.instance, path, object : OnPlayListener {
            override fun onPrepared() {
                audioControlListener?.onAudioControllerReady(playable)
            }

            override fun onCompletion() = end(playable, true)

            override fun onInterrupt() = end(playable, false)

            override fun onError(error: String?) = end(playable, false)

            override fun onPlaying(curPosition: Long) {
                audioControlListener?.updatePlayingProgress(playable, curPosition)
            }
        })
        // Set before starting: a file that fails at once ends the playing inside start.
        player = audioPlayer
        audioPlayer.start(AudioManager.STREAM_VOICE_CALL)
    }

    private fun end(playable: Playable, completed: Boolean) {
        if (currentPlayable !== playable) {
            return
        }
        player = null
        currentPlayable = null
        audioControlListener?.onEndPlay(playable)
        onPlayEnd(playable, completed)
    }
}
