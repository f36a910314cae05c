/*
 * A chat message row loads the sender's user info and the message's file in the background and
 * hands each result to a callback on the main thread. It also drives a voice message's playback
 * animation and its duration label. The animation view's tag holds the bound IMMessage and the
 * duration view's tag holds a uuid. Playback callbacks compare the two, so only a row whose tags
 * match reacts. dispose cancels both pending loads and sets the flag.
 */
package com.lorlara.nim.adapter.holder

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.toast
import com.lorlara.fallinlove.R
import com.lorlara.nim.NimHelper
import com.lorlara.nim.audio.MessageAudioControl
import com.lorlara.nim.audioplayer.BaseAudioControl
import com.lorlara.nim.audioplayer.Playable
import com.lorlara.nim.utils.sys.TimeUtil
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class MessageViewHolder(view: View) : BaseViewHolder(view) {
    val audioControl: MessageAudioControl by lazy { MessageAudioControl.getInstance() }
    private var userInfoDispose: Disposable? = null
    private var loadFileDispose: Disposable? = null

    /** Set by dispose() and cleared by the next setUserInfo, as a bind starts its loads again. */
    var disposed = false
        private set

    fun setUserInfo(account: String, onComplete: (NimUserInfo) -> Unit) {
        disposed = false
        // The second observeOn decides where the callbacks run, so onComplete runs on the main
        // thread. An error is printed, and its message, if it has one, is shown as a toast.
        userInfoDispose = NimHelper.getUserInfo(account)
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onComplete(it)
            }, {
                it.printStackTrace()
                it.message?.toast()
            })
    }

    fun loadFile(message: IMMessage, onComplete: () -> Unit) {
        // Unlike setUserInfo, this does not clear disposed, and each call replaces the stored
        // Disposable without disposing of the earlier one.
        loadFileDispose = NimHelper.loadMessageFile(message)
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onComplete()
            }, {
                it.printStackTrace()
                it.message?.toast()
            })
    }

    fun dispose() {
        disposed = true
        userInfoDispose?.dispose()
        loadFileDispose?.dispose()
    }

    fun isMessagePlaying(message: IMMessage): Boolean {
        val audio = audioControl.playingAudio
        // This is true only while the control has current audio and that audio reports itself the
        // same as message.
        return audio != null && audio.isTheSame(message)
    }

    fun playAnimation() {
        val frameAnim = getView<ImageView>(R.id.messageAnimation).background
        if (frameAnim is AnimationDrawable) {
            frameAnim.start()
        }
    }

    fun stopAnimation() {
        val audioAnimation = getView<ImageView>(R.id.messageAnimation)
        val frameAnim = audioAnimation.background
        if (frameAnim is AnimationDrawable) {
            frameAnim.stop()
            // After stopping, the background becomes a static mipmap chosen by direction: left for
            // incoming messages, right for the rest. If the tag is not an IMMessage, the animation
            // stops but its last frame stays.
            when (val message = audioAnimation.tag) {
                is IMMessage -> {
                    if (message.direct == MsgDirectionEnum.In) {
                        audioAnimation.setBackgroundResource(R.mipmap.nim_audio_animation_list_left_3)
                    } else {
                        audioAnimation.setBackgroundResource(R.mipmap.nim_audio_animation_list_right_3)
                    }
                }
            }
        }
    }

    fun updateTime(milliseconds: Long) {
        val seconds = TimeUtil.getSecondsByMilliseconds(milliseconds)
        // A negative result clears the label. Otherwise a result of 7 shows as 7".
        if (seconds >= 0) {
            setText(R.id.messageDuration, "${seconds}\"")
        } else {
            setText(R.id.messageDuration, "")
        }
    }

    // The duration view's tag holds the uuid of the message bound to this holder
    fun isTheSame(uuid: String): Boolean {
        val durationUUID = getView<View>(R.id.messageDuration).tag.toString()
        // An empty uuid never matches, even when the tag's text is empty as well.
        return (uuid.isNotEmpty() && uuid == durationUUID)
    }

    @SuppressWarnings("deprecation")
    fun initPlayAnim() {
        // This installs the animation-list drawable for the message's direction, so a later
        // playAnimation finds an AnimationDrawable to start.
        val audioAnimation = getView<ImageView>(R.id.messageAnimation)
        when (val message = audioAnimation.tag) {
            is IMMessage -> {
                if (message.direct == MsgDirectionEnum.In) {
                    audioAnimation.setBackgroundResource(R.drawable.nim_audio_animation_list_left)
                } else {
                    audioAnimation.setBackgroundResource(R.drawable.nim_audio_animation_list_right)
                }
            }
        }
    }


    /**
     * Each callback acts only when the animation tag's IMMessage uuid equals the duration view's
     * tag.
     */
    val onPlayListener: BaseAudioControl.AudioControlListener = object : BaseAudioControl.AudioControlListener {
        override fun onAudioControllerReady(playable: Playable) {
            when (val message = getView<View>(R.id.messageAnimation).tag) {
                is IMMessage -> {
                    if (isTheSame(message.uuid)) {
                        playAnimation()
                    }
                }
            }
        }

        override fun onEndPlay(playable: Playable) {
            when (val message = getView<View>(R.id.messageAnimation).tag) {
                is IMMessage -> {
                    if (isTheSame(message.uuid)) {
                        // When playback ends, the label goes back to the full duration and the
                        // icon to its static frame.
                        updateTime(playable.duration)
                        stopAnimation()
                    }
                }
            }
        }

        override fun updatePlayingProgress(playable: Playable, curPosition: Long) {
            when (val message = getView<View>(R.id.messageAnimation).tag) {
                is IMMessage -> {
                    if (isTheSame(message.uuid)) {
                        // A position past the duration is dropped. For example, progress 5000
                        // against a duration of 4000 leaves the label unchanged.
                        if (curPosition > playable.duration) {
                            return
                        } else {
                            updateTime(curPosition)
                        }
                    }
                }
            }
        }

    }
}
