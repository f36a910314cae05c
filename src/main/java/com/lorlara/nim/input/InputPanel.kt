/*
 * Drives the bottom input bar of a one-to-one chat screen. It switches among five modes (text,
 * voice, quick replies, emoji, more actions) by setting view visibility and the switch buttons'
 * selected state, and turns user actions into NIM messages handed to an InputCallback. The voice
 * button's touch listener creates the recorder lazily, starts recording on press and completes or
 * cancels it on release. The AudioRecorder reports back through the IAudioRecordCallback methods,
 * which share the started, cancelled and touched flags with that listener. A text watcher keeps
 * the send button in step with the field, replaces emoticons and trims over-long input.
 */
package com.lorlara.nim.input

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.lorlara.common.extension.px
import com.lorlara.common.extension.toast
import com.lorlara.fallinlove.R
import com.lorlara.nim.adapter.ChatQuickAdapter
import com.lorlara.nim.emoji.EmoticonPickerView
import com.lorlara.nim.emoji.IEmoticonSelectedListener
import com.lorlara.nim.emoji.MoonUtil
import com.lorlara.nim.utils.string.StringUtil
import com.netease.nim.avchatkit.common.entity.Quick
import com.netease.nimlib.sdk.media.record.AudioRecorder
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback
import com.netease.nimlib.sdk.media.record.RecordType
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import java.io.File

/**
 * 界面下方菜单功能类
 *
 * @param sessionId
 * @param activity
 * @param view
 */
class InputPanel(val sessionId: String, val activity: Activity, val view: View) :
    IAudioRecordCallback, IEmoticonSelectedListener {
    /**
     * Created only by initAudioRecord on the first press of the voice button, so onPause and
     * onDestroy do nothing until a recording has been attempted.
     */
    private var audioMessageHelper: AudioRecorder? = null
    /**
     * Every outgoing message and every more-panel action goes through this, and while it is null
     * they are silently dropped, so setCallback must run before the panel is used.
     */
    private var callback: InputCallback? = null
    private val switchAudio: ImageView = view.findViewById(R.id.switchAudio)
    private val switchQuick: ImageView = view.findViewById(R.id.switchQuick)
    internal val etMessage: EditText = view.findViewById(R.id.etMessage)
    private val audioRecord: TextView = view.findViewById(R.id.tvAudioRecord)
    private val switchEmoji: ImageView = view.findViewById(R.id.switchEmoji)
    private val switchMore: ImageView = view.findViewById(R.id.switchMore)
    internal val btnSend: TextView = view.findViewById(R.id.btnSend)
    private val emojiLayout: EmoticonPickerView = view.findViewById(R.id.emojiLayout)
    private val rvQuick: RecyclerView = view.findViewById(R.id.rvQuick)

    //录音动画
    private val audioAnimLayout: View = view.findViewById(R.id.layoutPlayAudio)
    private val timer: Chronometer = view.findViewById(R.id.timer)
    private val ivAudioCancel: ImageView = view.findViewById(R.id.ivAudioCancel)
    private val timerTip: TextView = view.findViewById(R.id.timerTip)

    private val viewMore: View = view.findViewById(R.id.viewMore)
    private val tvMoreImage: View = view.findViewById(R.id.tvMoreImage)
    private val tvMoreTakePhoto: View = view.findViewById(R.id.tvMoreTakePhoto)
    private val tvMoreSendGift: View = view.findViewById(R.id.tvMoreSendGift)
    private val tvMoreAvChat: View = view.findViewById(R.id.tvMoreAvChat)

    private val quickAdapter: ChatQuickAdapter = ChatQuickAdapter()

    companion object {
        // Keys for restoreBtnStatus; typeText matches none of the four switches, so text mode
        // leaves all of them deselected.
        private const val typeText = 0
        private const val typeAudio = 1
        private const val typeQuick = 2
        private const val typeEmoji = 3
        private const val typeMore = 4
    }

    /**
     * Set true only in onRecordStart and false only in onEndAudioRecord; it gates the
     * slide-to-cancel hint and the failure toast.
     */
    private var started = false //录音是否开始
    private var cancelled = false //录音是否取消
    /**
     * Read by onRecordStart so the recording UI is not shown when the finger lifted before the
     * recorder reported its start.
     */
    private var touched = false // 是否按着

    /**
     * Ends any recording as cancelled, so leaving the screen mid-recording sends nothing.
     */
    fun onPause() {
        audioMessageHelper?.let {
            onEndAudioRecord(true)
        }
    }

    fun onDestroy() {
        audioMessageHelper?.destroyAudioRecorder()
    }

    init {
        // A quick reply is sent straight from the item's msg at the tapped position, without
        // passing through the edit field.
        quickAdapter.setOnItemClickListener(
            OnItemClickListener { _, _, pos ->
                val message = MessageBuilder.createTextMessage(
                    sessionId,
                    SessionTypeEnum.P2P,
                    quickAdapter.data[pos].msg
                )
                callback?.sendMessage(message)
            })

        // Each switch toggles: a selected switch means its mode is active, so a second tap returns
        // to text mode. Only the voice switch brings the keyboard back; the others leave it
        // hidden.
        switchAudio.setOnClickListener {
            if (!it.isSelected) {
                //切换语音
                switchToAudioMode()
            } else {
                switchToTextMode(true)
            }
        }
        switchQuick.setOnClickListener {
            if (it.isSelected) {
                switchToTextMode(false)
            } else {
                switchToQuickMode()
            }
        }

        switchEmoji.setOnClickListener {
            //选择表情
            if (it.isSelected) {
                switchToTextMode(false)
            } else {
                switchToEmojiMode()
            }
        }

        switchMore.setOnClickListener {
            //其他
            if (it.isSelected) {
                switchToTextMode(false)
            } else {
                switchToMoreMode()
            }
        }

        // Returns false so the view's own touch handling still runs. The recorder is created
        // before onStartAudioRecord because startRecord is called through the nullable field.
        audioRecord.setOnTouchListener(View.OnTouchListener { _, event -> //语音
            if (event.action == MotionEvent.ACTION_DOWN) {
                touched = true
                initAudioRecord()
                onStartAudioRecord()
            } else if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
                touched = false
                // Release and system cancel are both judged by position, so an ACTION_CANCEL with
                // the finger still over the button completes the recording rather than discarding
                // it.
                onEndAudioRecord(isCancelled(event))
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                // 是否滑动取消
                touched = true
                cancelAudioRecord(isCancelled(event))
            }
            false
        })

        // 图片
        tvMoreImage.setOnClickListener {
            callback?.gallery()
        }
        // 拍照
        tvMoreTakePhoto.setOnClickListener {
            callback?.camera()
        }
        // 按住录像
        tvMoreTakePhoto.setOnLongClickListener {
            callback?.video()
            true
        }
        // 礼物
        tvMoreSendGift.setOnClickListener {
            callback?.gift()
        }
        // 视频通话
        tvMoreAvChat.setOnClickListener {
            callback?.avChat()
        }

        // 发送消息事件
        btnSend.setOnClickListener {
            // The send button is only visible while the field is focused and non-empty. Clearing
            // the field afterwards runs the text watcher, which hides the button again.
            val message = MessageBuilder.createTextMessage(
                sessionId,
                SessionTypeEnum.P2P,
                etMessage.text.toString()
            )
            callback?.sendMessage(message)
            etMessage.setText("")
        }

        // 文本输入框
        etMessage.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnSend.visibility =
                    if (!TextUtils.isEmpty(etMessage.text)) View.VISIBLE else View.GONE
            } else {
                btnSend.visibility = View.GONE
            }
        }

        // Touching the field always returns to text mode with the keyboard; returning false lets
        // the EditText still place the cursor.
        etMessage.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                switchToTextMode(true)
            }
            false
        }


        // start and count are saved in onTextChanged so afterTextChanged can limit emoticon
        // replacement to the range just inserted.
        etMessage.addTextChangedListener(object : TextWatcher {
            private var start = 0
            private var count = 0
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                this.start = start
                this.count = count
            }

            override fun afterTextChanged(s: Editable?) {
                btnSend.visibility =
                    if (!TextUtils.isEmpty(etMessage.text)) View.VISIBLE else View.GONE
                MoonUtil.replaceEmoticons(activity, s, start, count)
                var editEnd: Int = etMessage.selectionEnd
                // The watcher detaches itself while it deletes characters so its own edits do not
                // re-enter afterTextChanged. It is re-attached after the caret is set.
                etMessage.removeTextChangedListener(this)

                // Deletes one character just before the caret per pass until the counted length is
                // at most 1000 or the caret reaches 0. For example, if a paste brings the count to
                // 1003 with the caret at 50 and each deletion lowers it by one, three passes leave
                // the caret at 47.
                while (StringUtil.counterChars(s.toString()) > 1000 && editEnd > 0) {
                    s!!.delete(editEnd - 1, editEnd)
                    editEnd--
                }
                etMessage.setSelection(editEnd)
                etMessage.addTextChangedListener(this)
            }
        })
        rvQuick.layoutManager = LinearLayoutManager(rvQuick.context)
        rvQuick.adapter = quickAdapter
    }

    /**
     * 切换到语音输入模式
     * 隐藏输入框
     * 显示语音录制按钮，隐藏输入法
     */
    fun switchToAudioMode() {
        // Each mode method sets all five panes explicitly, so the result does not depend on which
        // mode was active before.
        restoreBtnStatus(typeAudio)
        etMessage.visibility = View.GONE
        audioRecord.visibility = View.VISIBLE
        emojiLayout.visibility = View.GONE
        rvQuick.visibility = View.GONE
        viewMore.visibility = View.GONE
        hideInputMethod()
    }

    /**
     * 切换到文字输入模式
     * 显示输入框
     * 隐藏输入语音录制按钮
     * 隐藏快捷建议、表情和更多面板
     */
    fun switchToTextMode(showKeyboard: Boolean) {
        // showKeyboard is true when leaving voice mode and when the field is touched, and false
        // when another switch is tapped a second time.
        restoreBtnStatus(typeText)
        etMessage.visibility = View.VISIBLE
        audioRecord.visibility = View.GONE
        emojiLayout.visibility = View.GONE
        rvQuick.visibility = View.GONE
        viewMore.visibility = View.GONE
        if (showKeyboard) {
            showInputMethod()
        } else {
            hideInputMethod()
        }
    }

    /**
     * 切换到快捷建议模式
     * 显示输入框
     * 隐藏输入语音录制按钮
     * 显示快捷建议
     */
    fun switchToQuickMode() {
        restoreBtnStatus(typeQuick)
        etMessage.visibility = View.VISIBLE
        audioRecord.visibility = View.GONE
        emojiLayout.visibility = View.GONE
        rvQuick.visibility = View.VISIBLE
        viewMore.visibility = View.GONE
        hideInputMethod()
    }

    /**
     * 切换到表情模式
     * 显示输入框
     * 隐藏输入语音录制按钮
     * 显示表情
     */
    fun switchToEmojiMode() {
        restoreBtnStatus(typeEmoji)
        etMessage.visibility = View.VISIBLE
        audioRecord.visibility = View.GONE
        emojiLayout.visibility = View.VISIBLE
        rvQuick.visibility = View.GONE
        viewMore.visibility = View.GONE
        // Registers this panel as the picker's listener, so picks arrive in onEmojiSelected.
        emojiLayout.show(this)
        hideInputMethod()
    }

    /**
     * 切换到其它模式
     * 显示输入框
     * 隐藏输入语音录制按钮
     * 显示图片、拍照、礼物、视频
     */
    fun switchToMoreMode() {
        restoreBtnStatus(typeMore)
        etMessage.visibility = View.VISIBLE
        audioRecord.visibility = View.GONE
        emojiLayout.visibility = View.GONE
        rvQuick.visibility = View.GONE
        viewMore.visibility = View.VISIBLE
        hideInputMethod()
    }

    /**
     * At most one switch ends up selected; the click listeners read isSelected to decide whether
     * to toggle back to text.
     */
    private fun restoreBtnStatus(type: Int) {
        switchAudio.isSelected = type == typeAudio
        switchQuick.isSelected = type == typeQuick
        switchEmoji.isSelected = type == typeEmoji
        switchMore.isSelected = type == typeMore
    }

    /**
     * Clearing focus also fires the focus listener, which hides the send button.
     */
    private fun hideInputMethod() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.hideSoftInputFromWindow(etMessage.windowToken, 0)
        etMessage.clearFocus()
    }

    /**
     * Focus is requested first because the input method is shown for the focused view; regaining
     * focus also restores the send button when the field has text.
     */
    private fun showInputMethod() {
        etMessage.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.showSoftInput(etMessage, 0)
    }

    private fun playAudioRecordAnim() {
        audioAnimLayout.visibility = View.VISIBLE
        // The base is reset to now, so the chronometer counts from zero for each recording.
        timer.base = SystemClock.elapsedRealtime()
        timer.start()
    }

    private fun stopAudioRecordAnim() {
        audioAnimLayout.visibility = View.GONE
        timer.stop()
        // Resetting after stop makes the idle display read zero until the next start.
        timer.base = SystemClock.elapsedRealtime()
    }

    /**
     * The recorder is reused for later recordings; the 120-second cap is reported through
     * onRecordReachedMaxTime.
     */
    private fun initAudioRecord() {
        if (audioMessageHelper == null) {
            // 最长录音 120 秒
            audioMessageHelper =
                AudioRecorder(activity, RecordType.AAC, 120, this)
        }
    }

    private fun onStartAudioRecord() {
        // The screen stays on while recording; onEndAudioRecord clears only this flag by passing 0
        // with the same mask.
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        audioMessageHelper?.startRecord()
        // Each new recording starts in the not-cancelled state, so the first move outside the
        // button registers as a change.
        cancelled = false
    }

    /**
     * Resets the button text, screen flag and animation whatever the outcome; the recorder's
     * result comes back through the callback methods below.
     */
    private fun onEndAudioRecord(cancel: Boolean) {
        started = false
        activity.window.setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audioMessageHelper?.completeRecord(cancel)
        audioRecord.setText(R.string.press_talk)
        stopAudioRecordAnim()
    }

    /**
     * Moves are ignored before the recorder confirms its start, and the hint is redrawn only when
     * the cancel state actually changes, not on every move event.
     */
    private fun cancelAudioRecord(cancel: Boolean) {
        if (!started) {
            return
        }

        if (cancelled == cancel) {
            return
        }
        cancelled = cancel
        updateTimerTip(cancel)
    }

    /**
     * The selected state lets the timer and cancel icon drawables switch to their cancel look
     * alongside the tip text.
     */
    private fun updateTimerTip(cancel: Boolean) {
        timer.setSelected(cancel)
        ivAudioCancel.setSelected(cancel)
        if (cancel) {
            timerTip.setText(R.string.recording_cancel_tip)
        } else {
            timerTip.setText(R.string.recording_cancel)
        }
    }

    /**
     * A touch cancels when it is left or right of the button, or more than px(100) above its top;
     * below the button never cancels. With the button at (40, 1600), width 600 and px(100) giving
     * 250, rawY 1300 cancels but rawY 1400 does not.
     */
    private fun isCancelled(event: MotionEvent): Boolean {
        val location = IntArray(2)
        audioRecord.getLocationOnScreen(location)
        return event.rawX < location[0]
                || event.rawX > location[0] + audioRecord.width
                || event.rawY < location[1] - px(100)
    }

    override fun onRecordReady() {

    }

    /**
     * started is set before the touched check, so a start that arrives after release still marks
     * the recorder as started.
     */
    override fun onRecordStart(audioFile: File?, recordType: RecordType?) {
        started = true
        if (!touched) {
            return
        }
        audioRecord.setText(R.string.record_audio_end)
        updateTimerTip(false)
        playAudioRecordAnim()
    }

    /**
     * The finished file and its length become a P2P audio message.
     */
    override fun onRecordSuccess(audioFile: File, audioLength: Long, recordType: RecordType?) {
        val audioMessage = MessageBuilder.createAudioMessage(
            sessionId, SessionTypeEnum.P2P, audioFile,audioLength)
        callback?.sendMessage(audioMessage)
    }

    /**
     * Failures are only reported to the user once the recorder had started.
     */
    override fun onRecordFail() {
        if (started) {
            toast(R.string.recording_error)
        }
    }

    override fun onRecordCancel() {
    }

    /**
     * Stops only the animation and hands the end back to the recorder; the button text and screen
     * flag are reset by onEndAudioRecord when the finger lifts.
     */
    override fun onRecordReachedMaxTime(maxTime: Int) {
        stopAudioRecordAnim()
        audioMessageHelper?.handleEndRecord(true, maxTime)
    }

    override fun onEmojiSelected(key: String?) {
        val editable = etMessage.text
        // Delete is sent as a DEL key event, so the field removes text as a keyboard backspace
        // would.
        if (key == EmoticonPickerView.DELETE) {
            etMessage.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        } else {
            // selectionStart and selectionEnd are -1 when the field has no selection, so the start
            // is clamped to 0 and the end to the start.
            val start: Int = etMessage.selectionStart
            // With no selection (-1, -1) the key is inserted at position 0; with a selection from
            // 3 to 7 those four characters are replaced by the key.
            val end: Int = etMessage.selectionEnd
            var s = 0
            if (start >= 0) {
                s = start
            }
            editable.replace(
                s,
                end.coerceAtLeast(s),
                key
            )
        }
    }

    override fun onStickerSelected(categoryName: String?, stickerName: String?) {

    }

    fun setCallback(l: InputCallback) {
        this.callback = l
    }

    /**
     * Replaces the whole quick-reply list shown when quick mode is opened.
     */
    fun setQuickList(data: ArrayList<Quick>) {
        quickAdapter.setNewInstance(data)
    }
}
