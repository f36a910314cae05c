/*
 * A numeric edit text capped at a fixed length; its text watcher reports every change, and
 * completion once the text reaches that length, to one listener.
 */
package com.lorlara.common.widget.code

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatEditText

/**
 * 验证码输入框: takes android:maxLength digits (6 by default) and reports each change and the
 * moment all are typed.
 */
class VerificationCodeView(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    interface OnCodeFinishListener {
        fun onTextChange(view: View?, content: String?)
        fun onComplete(view: View?, content: String?)
    }

    /**
     * Declared before init so that the filter sees it; without attributes the length is 6.
     */
    private val length = attrs?.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 6) ?: 6
    private var listener: OnCodeFinishListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // Replaces any existing filters, so this filter alone limits the length.
        filters = arrayOf(InputFilter.LengthFilter(length))
        letterSpacing = 1f
        // The watcher is added after the super constructor, so text set there isn't reported.
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val content = s?.toString() ?: ""
                listener?.onTextChange(this@VerificationCodeView, content)
                // Reported after onTextChange; deleting and retyping the last digit reports
                // completion again.
                if (content.length == length) listener?.onComplete(this@VerificationCodeView, content)
            }
        })
    }

    fun setOnCodeFinishListener(listener: OnCodeFinishListener) {
        this.listener = listener
    }

    /** Clears the code and puts the cursor back in the box. */
    fun setEmpty() {
        // This triggers the watcher, so the listener gets an empty onTextChange.
        setText("")
        requestFocus()
    }
}
