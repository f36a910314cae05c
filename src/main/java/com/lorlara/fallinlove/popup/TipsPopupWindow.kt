/*
 * Shows a two-button confirmation popup; onViewCreated binds the views and wires the clicks, and
 * setUpUI then fills in the message and both button labels. Confirm reports true through onSend
 * and then dismisses, while cancel only dismisses, so onSend is never called with false.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.view.View
import android.widget.TextView
import com.lorlara.fallinlove.R
import razerdp.basepopup.BasePopupWindow

class TipsPopupWindow(context: Context, val onSend: (confirm: Boolean) -> Unit) :
    BasePopupWindow(context) {

    private var tvMessage: TextView? = null

    private var tvCancel: TextView? = null

    private var tvConfirm: TextView? = null
    override fun onCreateContentView(): View =
        createPopupById(R.layout.popup_tips)


    override fun onViewCreated(contentView: View) {
        tvMessage = contentView.findViewById(R.id.tvMessage)
        tvCancel = contentView.findViewById(R.id.tvCancel)
        tvConfirm = contentView.findViewById(R.id.tvConfirm)

        contentView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            onSend(true)
            dismiss()
        }
    }

    /**
     * Before onViewCreated has run the fields are still null, so the safe calls skip them and the
     * labels stay as the layout defines them.
     */
    fun setUpUI(message: String, left_name: String, right_name: String) {
        tvMessage?.text = message
        tvCancel?.text = left_name
        tvConfirm?.text = right_name
    }
}
