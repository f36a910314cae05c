/*
 * Shows a text field whose confirm button hands the entered signature to onSign, while cancel only
 * dismisses. setUpUI relabels the message and both buttons. It takes effect only after
 * onViewCreated has found those views, and before that the safe calls skip.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorlara.common.extension.toast
import com.lorlara.fallinlove.R
import razerdp.basepopup.BasePopupWindow

class SignaturePopupWindow(context: Context, val onSign: (data: String) -> Unit) :
    BasePopupWindow(context) {

    private var tvMessage: TextView? = null
    private var tvCancel: TextView? = null
    private var tvConfirm: TextView? = null

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_signature)
    }

    override fun onViewCreated(contentView: View) {
        // etSign stays local because only the confirm listener reads it.
        val etSign = contentView.findViewById<EditText>(R.id.etSign)
        tvMessage = contentView.findViewById(R.id.tvMessage)
        tvCancel = contentView.findViewById(R.id.tvCancel)
        tvConfirm = contentView.findViewById(R.id.tvConfirm)
        contentView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            // Only non-empty text reaches onSign, and the popup then closes. Empty text shows a
            // toast and keeps it open. Whitespace-only text counts as non-empty, because
            // TextUtils.isEmpty checks length only.
            if (!TextUtils.isEmpty(etSign.text)) {
                onSign.invoke(etSign.text.toString())
                dismiss()
            } else {
                toast("签名不能为空")
            }

        }
    }

    /**
     * left_name labels the cancel button and right_name labels the confirm button.
     */
    fun setUpUI(message: String, left_name: String, right_name: String) {
        tvMessage?.text = message
        tvCancel?.text = left_name
        tvConfirm?.text = right_name
    }

}
