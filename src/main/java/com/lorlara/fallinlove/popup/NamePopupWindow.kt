/*
 * Asks the user for a name in a popup with a text field, a message and two buttons whose labels
 * setUpUI can replace. Confirm passes the typed text to onConfirm and closes the popup only when
 * the field is non-empty. Otherwise a toast appears and the popup stays open.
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

class NamePopupWindow constructor(context: Context, val onConfirm: (String) -> Unit) :
    BasePopupWindow(context) {

    private var tvMessage: TextView? = null
    private var tvConfirm: TextView? = null
    private var tvCancel: TextView? = null


    override fun onCreateContentView(): View = createPopupById(R.layout.popup_name)

    override fun onViewCreated(contentView: View) {
        val etName: EditText = contentView.findViewById(R.id.etName)
        tvMessage = contentView.findViewById(R.id.tvMessage)
        tvCancel = contentView.findViewById(R.id.tvCancel)
        tvConfirm = contentView.findViewById(R.id.tvConfirm)

        // Cancel closes the popup without calling onConfirm.
        contentView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            // TextUtils.isEmpty rejects only null or zero-length text, so a name made of spaces
            // alone is still passed on.
            if (!TextUtils.isEmpty(etName.text)) {
                onConfirm(etName.text.toString())
                dismiss()
            } else toast("昵称不能为空")
        }
    }


    /**
     * Uses the views found in onViewCreated; before that, the safe calls leave every text
     * unchanged.
     */
    fun setUpUI(message: String, left_name: String, right_name: String) {
        tvMessage?.text = message
        tvCancel?.text = left_name
        tvConfirm?.text = right_name


    }

}
