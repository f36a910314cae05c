package com.lorlara.common.extension

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.lorlara.fallinlove.R
import java.util.WeakHashMap

private val timers = WeakHashMap<TextView, CountDownTimer>()

/**
 * Counts the seconds down on the view, calling onTick each second and onEnd at the end; a new
 * call restarts it, and it stops when the view leaves the window.
 */
private fun TextView.countdown(seconds: Int, onTick: (Long) -> Unit, onEnd: () -> Unit) {
    timers.remove(this)?.cancel()
    val timer = object : CountDownTimer(seconds * 1000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) = onTick((millisUntilFinished + 999) / 1000)
        override fun onFinish() {
            timers.remove(this@countdown)
            onEnd()
        }
    }
    timers[this] = timer
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) {
            removeOnAttachStateChangeListener(this)
            if (timers[this@countdown] === timer) timers.remove(this@countdown)?.cancel()
        }
    })
    timer.start()
}

/**
 * 重新发送倒计时: ends on the text @string/no_code.
 */
fun TextView.countdown(seconds: Int) =
    countdown(seconds, { text = "${it}s后重新发送" }, { setText(R.string.no_code) })

/**
 * 获取验证码倒计时: the view is disabled meanwhile and gets its text back at the end.
 */
fun TextView.countdownCode(seconds: Int) {
    val original = text
    isEnabled = false
    countdown(seconds, { text = "${it}s" }, {
        text = original
        isEnabled = true
    })
}
